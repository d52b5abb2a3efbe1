package com.evbenor.toolsutil;

/**
 * 连接打印机工具类
 */

public class PrinterConnect {
}
