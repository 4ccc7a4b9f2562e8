package com.meltador.crashcore.net;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.LineEncoder;
import io.netty.handler.codec.string.LineSeparator;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.CharsetUtil;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the connection to the panel: one JSON object a line, UTF-8. With debug_local in the data
 * folder it connects to localhost (where the panel stand-in listens), else to the panel's host.
 */
public class ConnectionClient {

	public static final String HOST = "webpanel.example";
	public static final int PORT = 25580;
	private static final int RETRY_SECONDS = 5;
	// Models and their textures come in one line
	private static final int MAX_LINE = 64 * 1024 * 1024;

	// Main.onDisable shuts it down, which ends keepConnected()
	public static EventLoopGroup group = new NioEventLoopGroup(1);

	private static final Semaphore wake = new Semaphore(0);

	static {
		group.terminationFuture().addListener(f -> wake.release());
	}

	/**
	 * Runs on Main's connection thread: connects (logging in when Main.token is set), and on refusal,
	 * loss or failure to connect tries again every few seconds, until group is shut down.
	 */
	public static void keepConnected(boolean debug) throws InterruptedException {
		String host = debug ? "localhost" : HOST;
		Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new LineBasedFrameDecoder(MAX_LINE), new StringDecoder(CharsetUtil.UTF_8),
						new LineEncoder(LineSeparator.UNIX, CharsetUtil.UTF_8), new ConnectionClientHandler());
			}
		});

		while (!group.isShuttingDown()) {
			// A login asked for before this attempt is done by it
			wake.drainPermits();
			try {
				bootstrap.connect(host, PORT).sync().channel().closeFuture().sync();
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				// Not reachable, or the group is shutting down: the loop decides
			}
			if (!group.isShuttingDown()) {
				wake.tryAcquire(RETRY_SECONDS, TimeUnit.SECONDS);
			}
		}
	}

	// A login while not connected: try now instead of at the end of the wait
	static void connectNow() {
		wake.release();
	}
}
