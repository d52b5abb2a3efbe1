/*
 * Serializable holder for one command string, set through SetCommand and read back through
 * GetCommand.
 */
package com.evbenor.toolsutil;

import java.io.Serializable;

/**
 * 发送给打印机的命令对象
 */

public  class SendEntity implements Serializable {
    private String command;

    public void SetCommand(String command)
    {
        this.command = command;
    }

    public String GetCommand(){
        return this.command;
    }
}
