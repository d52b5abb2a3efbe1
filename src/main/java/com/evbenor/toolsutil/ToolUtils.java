/*
 * Small helpers used across the app: bitmap scaling and loading, a dialog factory, the Wi-Fi
 * hardware address, reading numbers and the version name, IP formatting, file-type checks and
 * turning Chinese characters into pinyin.
 */
package com.evbenor.toolsutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.TextView;

import com.makebase.adapter.AppConfig;
import com.selnero.customui.LoadingDialog;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * 通用工具方法
 */
public class ToolUtils {

	public static Bitmap scaleBitmap(Bitmap source, float width, float height) {
		Matrix matrix = new Matrix();
		// Separate factors per axis stretch the source to the given width and height without
		// keeping its aspect ratio; filtering is on.
		matrix.postScale(width / source.getWidth(), height / source.getHeight());
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public static LoadingDialog createProgressDialog(Activity activity) {
		return new LoadingDialog(activity);
	}

	// 无线网卡的MAC地址，形如 aa:bb:cc:dd:ee:ff；取不到时为 null
	public static String getMac() {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] address = wlan == null ? null : wlan.getHardwareAddress();
			if (address == null) {
				return null;
			}
			StringBuilder mac = new StringBuilder();
			for (byte b : address) {
				// %02x prints a negative byte as its unsigned value, so the byte −1 gives ff.
				mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
			}
			return mac.toString();
		} catch (SocketException e) {
			return null;
		}
	}

	public static void logStartupBanner() {
		Log.i("MKSPad", "MKS Pad started, printer server " + AppConfig.getInstance().localServerUrl);
	}

	public static double getTextValue(TextView v) {
		try {
			// Empty or non-numeric text gives −1.
			return v.getText().toString().length() > 0 ? Double.valueOf(v.getText().toString()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	public static String ipToString(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static boolean matchesGcodeExtension(File file) {
		String name = file.getName().toLowerCase();
		// Matching uses the lower-cased name, so part.GCODE counts.
		return name.endsWith(".g") || name.endsWith(".gc") || name.endsWith(".gco") || name.endsWith(".gcod")
				|| name.endsWith(".gcode");
	}

	// 可打印文件：G代码或STL模型
	public static boolean isPrintableFile(File file) {
		return matchesGcodeExtension(file) || file.getName().toLowerCase().endsWith(".stl");
	}

	public static Bitmap loadBitmapFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	// 中文文件名转为拼音，供下载保存使用
	public static String toPinyin(String text) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyin = null;
			try {
				// Tones are dropped and the first reading of a character with several is used;
				// characters with no pinyin, such as digits or Latin letters, are kept as they
				// are.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			result.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
		}
		return result.toString();
	}
}
