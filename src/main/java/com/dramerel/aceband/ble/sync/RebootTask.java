/*
 * Sends a single command to the band, the reboot command when given an empty array, and accepts no
 * reply.
 */
package com.dramerel.aceband.ble.sync;

/**
 * 让手环重启(0x0a)，不等待回包
 */
public class RebootTask extends BaseSyncTask {

	static final byte REBOOT = 0x0a;
	private final byte[] command;

	/**
	 * @param command 为空时发送重启命令
	 */
	public RebootTask(byte[] command) {
		// Created with no listener.
		super(null);
		this.command = command.length == 0 ? BleCommands.buildSimpleCommand(REBOOT) : command;
	}

	@Override
	public int handleResponse(byte[] response) {
		// Every reply is rejected.
		return -1000;
	}

	@Override
	public void doWork() {
		sendData(command);
	}
}
