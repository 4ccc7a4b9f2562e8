package com.meltador.crashcore.net;

import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

/**
 * Handles the panel's info packets of one type (ConnectionClientHandler.infoPacketListeners), on the
 * main thread; the whole packet is passed, its data under "info".
 */
public abstract class InfoPacketListener {

	final String type;

	public InfoPacketListener(String type) {
		this.type = type;
	}

	public abstract void onPacket(ChannelHandlerContext ctx, JsonObject packet);
}
