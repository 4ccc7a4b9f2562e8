/*
 * Captures each console log event as a timestamped, Minecraft-coloured line for the panel. The
 * LogEvent form of filter converts ANSI escapes with color, prefixes the formatted time and level,
 * and appends the result to both shared lists. messages is a rolling window of recent lines, and
 * newMessages collects the same lines for other code to consume. All other overloads and the
 * lifecycle methods are inert stubs that return null, false or nothing.
 */
package com.meltador.crashcore.console;

import com.meltador.crashcore.player.PlayerMessage;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.message.Message;

public class ConsoleFilter implements Filter {
	
	/**
	 * "HH" is the 24-hour clock. An event at 14:03:07 on 5 March prints as
	 * "[05-03 14:03:07] [INFO] text". Shared by every logging thread, so filter is synchronized.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("dd-MM HH:mm:ss");
	
	/**
	 * Once filter has run it holds at most 256 lines, because filter drops the oldest when a 257th
	 * arrives; both lists are synchronized wrappers because logging threads append to them.
	 */
	public static List<PlayerMessage> messages = Collections.synchronizedList(new ArrayList<PlayerMessage>());
	/**
	 * Receives the same PlayerMessage objects as messages but is not trimmed in this class.
	 */
	public static List<PlayerMessage> newMessages = Collections.synchronizedList(new ArrayList<PlayerMessage>());
	
	@Override
	public synchronized Result filter(LogEvent logEvent) {
		
		String message = logEvent.getMessage().getFormattedMessage();
		
		message = color(message);
		
		// The prefix uses the event's own time in the formatter's default zone, while the
		// PlayerMessage is stamped with the current UTC time at the moment the filter runs.
		message = "["+formatter.format(new Date(logEvent.getTimeMillis()))+"] "+"["+logEvent.getLevel()+"] "+message;
		
		PlayerMessage mex = new PlayerMessage(message, LocalDateTime.now(ZoneOffset.UTC));
		
		messages.add(mex);
		newMessages.add(mex);
		
		if(messages.size() > 256) {
			messages.remove(0);
		}
		
		// Only records the event; no Result is chosen.
		return null;
	}

	// Translates ANSI escape sequences into Minecraft colour codes
	public static String color(String message) {
		
		// Each colour has two forms. The ';22m' variants and the plain 30-37 codes map to the dark
		// colours §0-§7, while the ';1m' variants and the bright 90-97 codes map to §8-§f.
		message = message.replace("\u001B[0;30;22m", "§0");
		message = message.replace("\u001B[30m", "§0");
		message = message.replace("\u001B[0;34;22m", "§1");
		message = message.replace("\u001B[34m", "§1");
		message = message.replace("\u001B[0;32;22m", "§2");
		message = message.replace("\u001B[32m", "§2");
		message = message.replace("\u001B[0;36;22m", "§3");
		message = message.replace("\u001B[36m", "§3");
		message = message.replace("\u001B[0;31;22m", "§4");
		message = message.replace("\u001B[31m", "§4");
		message = message.replace("\u001B[0;35;22m", "§5");
		message = message.replace("\u001B[35m", "§5");
		message = message.replace("\u001B[0;33;22m", "§6");
		message = message.replace("\u001B[33m", "§6");
		message = message.replace("\u001B[0;37;22m", "§7");
		message = message.replace("\u001B[37m", "§7");
		
		message = message.replace("\u001B[0;30;1m", "§8");
		message = message.replace("\u001B[90m", "§8");
		message = message.replace("\u001B[0;34;1m", "§9");
		message = message.replace("\u001B[94m", "§9");
		message = message.replace("\u001B[0;32;1m", "§a");
		message = message.replace("\u001B[92m", "§a");
		message = message.replace("\u001B[0;36;1m", "§b");
		message = message.replace("\u001B[96m", "§b");
		message = message.replace("\u001B[0;31;1m", "§c");
		message = message.replace("\u001B[91m", "§c");
		message = message.replace("\u001B[0;35;1m", "§d");
		message = message.replace("\u001B[95m", "§d");
		message = message.replace("\u001B[0;33;1m", "§e");
		message = message.replace("\u001B[93m", "§e");
		message = message.replace("\u001B[0;37;1m", "§f");
		message = message.replace("\u001B[97m", "§f");
		
		// Blink and hidden both become §k, 1 and 21 both become bold §l, and both reset forms
		// become §r. The order of all these replacements does not matter, because no sequence is a
		// substring of another.
		message = message.replace("\u001B[5m", "§k");
		message = message.replace("\u001B[8m", "§k");
		message = message.replace("\u001B[21m", "§l");
		message = message.replace("\u001B[1m", "§l");
		message = message.replace("\u001B[9m", "§m");
		message = message.replace("\u001B[4m", "§n");
		message = message.replace("\u001B[3m", "§o");
		message = message.replace("\u001B[m", "§r");
		message = message.replace("\u001B[0m", "§r");
		
		// Each pass finds the first remaining ESC[38;2; sequence and replaces every identical copy
		// of it, until none remains. Example: ESC[38;2;255;128;0m yields the parts 255, 128 and 0
		// and becomes §<#ff8000>. A sequence without three numeric parts becomes §<>, and one with
		// no closing m stops the loop, leaving it and any later ones unchanged.
		int index = -1;
		
		// 24-bit colour sequences (ESC[38;2;r;g;bm) become §<#rrggbb>
		do{
			index = message.indexOf("\u001B[38;2;");
			
			if(index != -1) {
				int endIndex = message.indexOf("m", index);
				if(endIndex == -1) break;
				
				String code = message.substring(index, endIndex+1);
			
				// Skips the 7-character prefix and the trailing m, leaving only the r;g;b part.
				String[] colors = code.substring(7, code.length()-1).split(";");
				String hex = "";
				
				if(colors.length == 3) try {
				    hex = String.format("#%02x%02x%02x", Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
				} catch(NumberFormatException ex) {}
				
				message = message.replace(code, "§<"+hex+">");
			}
		}while(index != -1);
		
		return message;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object... data) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3, Object data4) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3, Object data4, Object data5) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3, Object data4, Object data5, Object data6) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3, Object data4, Object data5, Object data6, Object data7) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3, Object data4, Object data5, Object data6, Object data7, Object data8) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3, Object data4, Object data5, Object data6, Object data7, Object data8,
			Object data9) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String message, Object data,
			Object data2, Object data3, Object data4, Object data5, Object data6, Object data7, Object data8,
			Object data9, Object data10) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, Object message, Throwable throwable) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, Message message, Throwable throwable) {
		return null;
	}

	@Override
	public Result getOnMatch() {
		return null;
	}

	@Override
	public Result getOnMismatch() {
		return null;
	}

	@Override
	public LifeCycle.State getState() {
		return null;
	}

	@Override
	public void initialize() {
		
	}

	@Override
	public boolean isStarted() {
		return false;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		
	}
	
}
