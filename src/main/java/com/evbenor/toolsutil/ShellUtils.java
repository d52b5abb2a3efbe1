/*
 * Static-only holder whose private constructor throws AssertionError, so even reflective
 * instantiation fails.
 */
package com.evbenor.toolsutil;

/**
 * 类描述：执行shell命令工具类
 */

public  class ShellUtils {

    /**
     * 请不要使用这个实例化一个类
     */
    private ShellUtils() {
        throw new AssertionError();
    }

    /**
     * 执行结果
     */
    public static class CommandResult {

    }
}
