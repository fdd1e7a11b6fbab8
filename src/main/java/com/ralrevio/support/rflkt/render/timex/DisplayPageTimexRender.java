/*
 * Renders a display page's text elements pixel by pixel, using bitmap fonts held in M054_defines
 * structures. drawElementString picks a font from the element's font number and measures the
 * string with widthOfStringData to place it by alignment. It then draws each byte with
 * lib_lcd_drawChar, advancing x by the glyph width. Measuring and drawing both look up each
 * character in the font's property chain and advance 2 pixels when no range holds it, so the
 * measured and drawn widths agree.
 */
package com.ralrevio.support.rflkt.render.timex;

import android.content.Context;

import com.ralrevio.common.display.DisplayAlignment;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.support.rflkt.render.DisplayPageRenderer;

public class DisplayPageTimexRender extends DisplayPageRenderer {

	public DisplayPageTimexRender(Context context, DisplayPage displayPage) {
		super(context, displayPage);
	}
	
	/**
	 * Maps the element's font number to one of five bitmap fonts, and any number not listed falls
	 * to the default case.
	 */
	private M054_defines.GUI_FONT fontInfoForElement(DisplayElementString des) {
		M054_defines.GUI_FONT fontInfo;

		switch (des.getFont()) {
			case 2:
				fontInfo = M054_26px_Numerals_v10.GUI_FontAkzidenzGroteskBQCnd26Numerals;
				break;
			case 6:
				fontInfo = M054_14px_Numerals_v4.GUI_FontAkzidenzGroteskBQCnd14Numerals;
				break;
			case 5:
				fontInfo = M054_12px_v8.GUI_FontAkzidenzGroteskBQCnd12v8;
				break;
			case 28:
				fontInfo = M054_39px_Numerals_v2.GUI_FontTOD39;
				break;
			default:
				fontInfo = M054_10px_v6.GUI_FontAkzidenzGroteskBQCnd10v6;
				break;
		}

		return fontInfo;
	}

	/**
	 * Returns null when no range in the chain holds the character, and callers treat that as a
	 * 2-pixel gap.
	 */
	private M054_defines.GUI_FONT_PROP fontPropForCharacter(int chr, M054_defines.GUI_FONT font) {
		M054_defines.GUI_FONT_PROP pProp = font.startProp;

		// Walk the property chain until a range containing the character is found
		while (pProp != null && (chr < pProp.startChar || chr > pProp.endChar)) {
			pProp = pProp.nextProp;
		}

		return pProp;
	}
	
	/**
	 * Glyphs are indexed from the start of their range, so in a range starting at 48, character 50
	 * takes index 2.
	 */
	private M054_defines.GUI_CHARINFO charInfoForCharacter(int chr, M054_defines.GUI_FONT_PROP fontProp) {

		return fontProp.charInfo(chr - fontProp.startChar);
	}

	/**
	 * Must add the same advances that drawElementString makes, or aligned text lands out of
	 * position.
	 */
	private int widthOfStringData(byte[] stringData, M054_defines.GUI_FONT fontInfo) {

		int width = 0;
		int i = 0;
		int chr;

		while (i < stringData.length) {
			chr = stringData[i];
			M054_defines.GUI_FONT_PROP fontProp = fontPropForCharacter(chr, fontInfo);

			if (fontProp != null) {
				M054_defines.GUI_CHARINFO charInfo  	= charInfoForCharacter(chr,fontProp);	
				width += charInfo.xSize;
			} else {
				width += 2;
			}

			i++;
		}
		return width;
	}
	
	@Override
	protected boolean drawElementString(DisplayElementString des) {
		boolean ok = true;
		
		byte[] stringData = des.getValue().getBytes();
		M054_defines.GUI_FONT fontInfo = fontInfoForElement(des);
		
		int y = des.getDisplayFrame().getY();
		int x = des.getDisplayFrame().getX();
		
		int width = widthOfStringData(stringData, fontInfo);
		
		// For a frame at x 0 with width 100 and text 40 pixels wide, centring gives x 30 and right
		// alignment gives 60, while left alignment keeps the frame's x.
		if (DisplayAlignment.isCenter(des.getAlignment())) {
			x = des.getDisplayFrame().getX() + (des.getDisplayFrame().getWidth() - width) / 2;
		} else if (DisplayAlignment.isRight(des.getAlignment())) {
			x = des.getDisplayFrame().getX() + des.getDisplayFrame().getWidth() - width;
		}
		
		int i = 0;
		int chr;

		while (i < stringData.length) {
			chr = stringData[i];
			M054_defines.GUI_FONT_PROP fontProp = fontPropForCharacter(chr, fontInfo);

			if (fontProp != null) {
				x += lib_lcd_drawChar(chr, x, y, des.getDisplayFrame(), fontInfo, fontProp, des.getColor(), des.isBold());
			} else {
				x += 2;
			}

			i++;
		}
		
		return ok;	
	}

	/**
	 * Reads glyph bits most significant first, one pixel per bit along each row, and returns the
	 * glyph width as the advance.
	 */
	private int lib_lcd_drawChar(int chr, int x, int y, DisplayFrame df, M054_defines.GUI_FONT fontInfo, M054_defines.GUI_FONT_PROP fontProp, int color, boolean bold)  {
		
		int height;
		int width;
		int b, word;

		
		M054_defines.GUI_CHARINFO charInfo  	= charInfoForCharacter(chr,fontProp);	
		
	    width  	= charInfo.xSize;
	    height 	= fontInfo.height;
		
		int[] font = charInfo.data;
		
	    word = font[0];
	    
	    b = 7;
	    
	    int c = 1;
	    boolean pixelBeingDrawn = false;
	    
	    for (int yi = 0; yi < height; yi++) {

	    	for (int xi = 0; xi < width; xi++) {

	    		int yp = yi+y;		// absolute y
	    		int xp = xi+x;		// absolute x	
	    		
	    		// Pixels outside the frame are not drawn but still use up their bit, which keeps
	    		// later rows aligned.
	    		pixelBeingDrawn = df.contains(xp, yp);
	    		
	    		// Bold doubles a pixel to its right only when the diagonal neighbour is also
	    		// inside the frame.
	    		boolean pixelBold = df.contains(xp + 1, yp + 1) ? bold : false; 
	    		
	    		if (pixelBeingDrawn && (word >> b & 1) > 0) {
	    			lib_lcd_setPixel(xp, yp, color);
	    			
	    			if (pixelBold) {
	    				// Double up pixel horizontally	
	    				lib_lcd_setPixel(xp + 1, yp, color);
	    			}	    			
	    		}
	    		
	    		// After bit 0 the next data word is loaded and reading restarts at bit 7.
	    		if (b == 0) {
	    			try { word = font[c++]; } catch (Exception e) { }
	    			b = 7;
	    		} else b--;
	    	}
	    	
	    	// Each row starts on a fresh byte
	    	if (b != 7) {
	    		// A row 10 pixels wide spans two words, the second only partly used, so its
	    		// remaining bits are dropped here.
	    		try { word = font[c++]; } catch (Exception e) { }
    			b = 7;
    		}
	    }

	    return width;	
	}
	
}
