package com.rentalor.arbor.utils;

import org.springframework.util.StringUtils;

/**
 * Each method returns a JavaScript statement string. The statement assigns a shared variable
 * (rect, line, polygon, text) and adds it to a variable named layer, which the page must define.
 * Each new call's variable replaces the last.
 */
public class KineticCanvasUtils {

	/**
	 * Returns a Rectangular shape
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param fill
	 * @param stroke
	 * @param strokeWidth
	 * @return
	 */
	public static String drawRect(int x, int y, int width, int height, String fill, String stroke, int strokeWidth) {
		
		// Colours are placed inside single-quoted JavaScript literals as given. The caller must
		// pass text that is valid there.
		return "rect = new Kinetic.Rect({x:"+x+","+"y:"+y+","+"width:"+width+","+"height:"+height+",fill:'"+fill+"',stroke:'"+stroke+"',strokeWidth:"+strokeWidth+"}); layer.add(rect);";
	}
	
	/**
	 * Returns a Rectangular shape with tooltip
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param fill
	 * @param stroke
	 * @param strokeWidth
	 * @param tooltipText
	 * @return
	 */
	public static String drawRect(int x, int y, int width, int height, String fill, String stroke, int strokeWidth, String tooltipText) {
		
		String ret = "rect = new Kinetic.Rect({x:"+x+","+"y:"+y+","+"width:"+width+","+"height:"+height+",fill:'"+fill+"',stroke:'"+stroke+"',strokeWidth:"+strokeWidth+"}); layer.add(rect);";
		// The tooltip is added only when the text has a non-whitespace character; it is also
		// inserted unescaped inside quotes.
		if (StringUtils.hasText(tooltipText)) { ret += "addTooltip(rect, '" + tooltipText + "');";}
		return ret;
	}
	
	/**
	 * Returns a line
	 * @param points
	 * @param stroke
	 * @param strokeWidth
	 * @return
	 */
	public static String drawLine(int[] points, String stroke, int strokeWidth) {
		
		String ret = "line = new Kinetic.Line({points:[";
		boolean needComma = false;
		// Points are joined with commas and no trailing comma. An empty array yields "points:[]".
		for(int p : points) {
			if (needComma) {ret = ret + ",";}
			ret = ret +p;
			needComma = true;
		}
		ret = ret + "], stroke:'"+stroke+"', strokeWidth:"+strokeWidth+"});layer.add(line);";
		return ret;
	}
	
	/**
	 * Returns a filled Polygon
	 * @param points
	 * @param stroke
	 * @param strokeWidth
	 * @param fill
	 * @return
	 */
	public static String drawPolygon(int[] points, String stroke, int strokeWidth, String fill) {
		
		String ret = "polygon = new Kinetic.Polygon({points:[";
		boolean needComma = false;
		for(int p : points) {
			if (needComma) {ret = ret + ",";}
			ret = ret +p;
			needComma = true;
		}
		ret = ret + "], stroke:'"+stroke+"', strokeWidth:"+strokeWidth+", fill:'"+fill+"'});layer.add(polygon);";
		return ret;
	}
	
	/**
	 * Returns some Text
	 * @param text
	 * @param color
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param alignment
	 * @param size
	 * @return
	 */
	public static String drawText(String text, String color, int x, int y, int width, int height, String alignment, int size) {	
		
		// The text is inserted between single quotes as given, so it must not break the JavaScript
		// literal.
		return "text = new Kinetic.Text({x:"+x+","+"y:"+y+","+"width:"+width+","+"height:"+height+",fill:'"+color+"',align:'"+alignment+"',fontSize:"+size+",text:'" + text + "'}); layer.add(text);";
	}
	
	/**
	 * Returns some Text with tooltip
	 * @param text
	 * @param color
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param alignment
	 * @param size
	 * @return
	 */
	public static String drawText(String text, String color, int x, int y, int width, int height, String alignment, int size, String tooltipText) {	
		
		String ret = "text = new Kinetic.Text({x:"+x+","+"y:"+y+","+"width:"+width+","+"height:"+height+",fill:'"+color+"',align:'"+alignment+"',fontSize:"+size+",text:'" + text + "'}); layer.add(text);";
		// The tooltip call uses the same text variable, so it must come right after that variable
		// is assigned.
		if (StringUtils.hasText(tooltipText)) { ret += "addTooltip(text, '" + tooltipText + "');";}
		return ret;
	}
}
