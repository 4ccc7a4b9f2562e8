package com.meltador.crashcore.net;

import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

/**
 * Handles the panel's requests of one type (ConnectionClientHandler.requestPacketListeners), on the
 * main thread; the whole packet is passed, its data under "info".
 */
public abstract class RequestPacketListener {

	final String type;

	public RequestPacketListener(String type) {
		this.type = type;
	}

	public abstract void onPacket(ChannelHandlerContext ctx, JsonObject packet);
}
