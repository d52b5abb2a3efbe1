/*
 * Browses external storage in a grid and hands back the path of a chosen image or G-code file.
 * fileList always starts with a "go up" placeholder, then directories, then files, and the grid
 * adapter reads the same list. Tapping the placeholder moves up one level, a directory opens it,
 * and a file is either accepted or rejected by its extension. An accepted path goes back to the
 * caller under the "pic" key with result code 2, and the activity closes.
 */
package com.example.protest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.makebase.adapter.FileGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectImageActivity extends BaseActivity  {
	
	private LinearLayout backButton;
	private GridView gridView ;
	private FileGridAdapter adapter;
	private File currentDir;
	/**
	 * Shared with the adapter; position 0 is the placeholder, so other positions match indices
	 * here.
	 */
	private List<File> fileList = new ArrayList<>();
	
	private String currentPath ="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdcardfile);
		backButton = (LinearLayout) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();	
			}
		});
		
		gridView =(GridView) findViewById(R.id.sdcard_Gridview);
		initFileList();
	}
	
	private void initFileList() {
		// Browsing starts at external storage; an unreadable root gives a list with only the
		// placeholder.
		File rootFile = Environment.getExternalStorageDirectory();
		File[] filesList = rootFile.listFiles();
		currentDir = rootFile;
		File f = new File("/返回上一级");
		fileList.add(f);
		if(filesList != null){
			addSortedFiles(filesList);
		}
		//都添加进去
		adapter = new FileGridAdapter(getApplicationContext(), fileList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0){
					//返回上一级，第一项返回上一级
					goToParentDirectory();
				}else{
					File tempFile = fileList.get(position);
					if(tempFile.isFile()){
						selectImage(tempFile);
					}else{
						openDirectory(tempFile);
					}
				}	
			}
		});
	}
	private void goToParentDirectory(){
		//返回上一级
		//从后往前找最后一个"/"没有的话就到根目录了
		String currentDirPath = currentDir.toString();	
		int index = currentDirPath.lastIndexOf("/");
		int sindex = currentDirPath.indexOf("/");
		// More than one slash means a parent exists, e.g. "/storage/emulated" goes to "/storage",
		// while "/storage" stops with the toast.
		if(index>sindex){
			//等于的时候就是到"/storage/"的时候了，就不能再往上走了
			String parentPath = currentDirPath.substring(0, index);
			// Unlike an empty directory, a parent that cannot be listed still becomes currentDir,
			// with only the placeholder shown.
			fileList.clear();
		 	File previousDir = new File("/返回上一级");
		 	currentDir = new File(parentPath);
		 	fileList.add(previousDir);
		 	File[] files = currentDir.listFiles();//上一级目录下的文件
		 	if(files != null){
		 		addSortedFiles(files);
		 	}
			adapter.notifyDataSetChanged();
		 	
		}else{
			Toast.makeText(getApplicationContext(), "已经是根目录了", Toast.LENGTH_SHORT).show();
		}
		
	}
	private void openDirectory(File dir){
		File nowFilelist[] = dir.listFiles();
		currentDir =dir;
		Log.e("文件夹路径", "" + dir.toString());
		fileList.clear();	
		File previousDir = new File("/返回上一级");
		fileList.add(previousDir);
		if(nowFilelist == null||nowFilelist.length == 0) {
			//是空文件夹
		}else {
			addSortedFiles(nowFilelist);
		}
		//都添加进去
		adapter.notifyDataSetChanged();
		
	}
	
	private void selectImage(File file){
		String fileName = file.toString();
		Log.d("SDlist", "select file:" + fileName);
		//判断是否时图片
		if(fileName.endsWith(".png")||fileName.endsWith(".jpg")||fileName.endsWith(".jpeg")
				||fileName.endsWith(".PNG")||fileName.endsWith(".JPG")||fileName.endsWith(".JPEG")||
				fileName.endsWith(".GCOD")||fileName.endsWith(".gcod")||fileName.endsWith(".GCODE")||fileName.endsWith(".gcode")){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("pic", fileName);
			intent.putExtras(bundle);
			// The caller must look for result code 2 and read the path from the "pic" extra.
			setResult(2, intent);  //返回2
			finish();
		}else{
			//如果选择的是其他类型的文件就提示错误
			Toast.makeText(getApplicationContext(), "请选择正确的图片文件", Toast.LENGTH_SHORT).show();
			Log.d("SDlist", "Selected invalid gcode file!");
		}
		
	}

	/**
	 * Directories first, then files, each group in the order listFiles returned; nothing is sorted
	 * by name.
	 */
	private void addSortedFiles(File[] filesList) {
		for(File file:filesList){
			if(!file.isFile()){
				fileList.add(file);
			}		
		}
		for(File file:filesList){
			if(file.isFile()){
				fileList.add(file);
			}
				
		}
	}	
}
