import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer
{
	Font font;
	int imageIndex;
	int bestIndex;
	
	int red;
	int green;
	int blue;
	
	boolean outlined;
	int outlineColor;
	
	int maxLineWidth;
	
	private final GameEngine owner;
	private TextRenderer(GameEngine owner)
	{
		this.owner = owner;
	}
	
	final void reset()
	{
		font = null;
		imageIndex = -1;
		bestIndex = -1;
		
		red = 0;
		green = 0;
		blue = 0;
		
		outlined = false;
		outlineColor = 0x000000;
		
		maxLineWidth = 0;
	}
	
	final void setFont(Font font)
	{
		if(imageIndex >= 0)
		{
			owner.releaseTintedSprites(imageIndex);
		}
		
		imageIndex = -1;
		
		this.font = font;
	}

	final void setImage(int nImage) throws Exception
	{
		if(imageIndex >= 0)
		{
			owner.releaseTintedSprites(imageIndex);
		}

		font = null;
		imageIndex = nImage;

		owner.loadTintedSprites(imageIndex);

		//  select the character set which best matches current text color
		selectClosestImage();
	}
	
	final void release()
	{
		if(imageIndex >= 0)
		{
			owner.releaseTintedSprites(imageIndex);
		}
		
		imageIndex = -1;
		font = null;
	}
	
	final void setColor(int red, int green, int blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;

		if(imageIndex >= 0)
		{
			//  re-select text color
			selectClosestImage();
		}
	}

	final void setColorRgb(int color)
	{
		this.red = (color >> 16) & 0xFF;
		this.green = (color >> 8) & 0xFF;
		this.blue = (color) & 0xFF;

		if(imageIndex >= 0)
		{
			//  re-select text color
			selectClosestImage();
		}
	}
	
	/**
	 * Picks the texture whose stored colour is nearest the current colour, e.g. stored (250,0,0)
	 * against red 255 gives distance 25.
	 */
	private void selectClosestImage()
	{
		int bestImage = -1;
		int bestDistance = Integer.MAX_VALUE;
		
		short textureList = (short)(owner.bankTable[imageIndex + 1] & 0xFFFF);
		short textureCount = (short)((owner.bankTable[textureList] >> 16) & 0xFFFF);
		
		//  iterate texture set to find the best match for current color (lowest sum of squared distances)
		for(int i = 0; i < textureCount; ++i)
		{
			int iTexture = owner.readShort(textureList, i);
		
			int r = (short)((owner.bankTable[iTexture] >> 16) & 0xFFFF);
			int g = (short)(owner.bankTable[iTexture] & 0xFFFF);
			int b = (short)((owner.bankTable[iTexture + 1] >> 16) & 0xFFFF);

			//  piggyback the special case of the texture set into the loop to avoid having to iterate twice
			if(r > 0xFF)
			{
				//  some special image -- select first one, but keep searching since we should get a better match
				if(bestImage == -1)
				{
					bestImage = iTexture;
				}
				continue;
			}

			int distance = (r - red) * (r - red) + (g - green) * (g - green) + (b - blue) * (b - blue);

			if(distance < bestDistance)
			{
				bestDistance = distance;
				bestImage = iTexture;
			}
		}
		bestIndex = bestImage;
	}

	final int getHeight()
	{
		if(font != null)
		{
			return font.getHeight();
		}
		
		// Bitmap fonts keep the cell height in the low 16 bits of the image's first word.
		return (short)(owner.bankTable[imageIndex] & 0xFFFF);
	}
	
	/**
	 * Measures the same line breaks drawWrapped uses, returning total block height and recording
	 * the widest line.
	 */
	private int wrapLines(String text, int start, int nChars, int maxWidth, int separatorHeight)
	{
		int ich = start;
		int iEnd = start + nChars;
		int totalHeight = 0;
		maxLineWidth = 0;
		
		while(true)
		{
			//  skip leading spaces
			while(ich < iEnd && text.charAt(ich) == ' ')
			{
				++ich;
			}
			if(ich >= iEnd)
			{
				break;
			}
		
			int iNextWord = GameEngine.indexOfChar(text, ich, iEnd, ' ');
			int lineWidth;

			// Greedily extends the line word by word until the next word would exceed maxWidth.
			while(iNextWord < iEnd - 1)
			{
				int iNextNextWord = GameEngine.indexOfChar(text, iNextWord + 1, iEnd, ' ');

				if(getTextWidth(text, ich, iNextNextWord - ich) > maxWidth)
				{
					break;
				}
				iNextWord = iNextNextWord;
			}
	
			//  compute how many chars we fit on a line
			int iLastWord = iNextWord;
	
			// A single word wider than maxWidth is cut character by character.
			while((lineWidth = getTextWidth(text, ich, iLastWord - ich)) > maxWidth)
			{
				--iLastWord;
			}
	
			// No character fits: drawWrapped draws no line here, so measuring stops too.
			if(iLastWord <= ich)
			{
				break;
			}
	
			if(maxLineWidth < lineWidth)
			{
				maxLineWidth = lineWidth;
			}

			ich = iLastWord;
			totalHeight += (getHeight() + separatorHeight);
		}
		return totalHeight;
	}

	final void drawWrapped(String text, int start, int nChars, int maxWidth, int x, int y, int alignFlags, int separatorHeight)
	{
		int ich = start;
		int iEnd = start + nChars;
	
		//  vertical alignment applies to the whole block of lines
		if((alignFlags & 0xC) != 0)
		{
			int totalHeight = wrapLines(text, start, nChars, maxWidth, separatorHeight);
			
			if((alignFlags & 4) != 0)
			{
				y -= (totalHeight >> 1);
			}
			else if((alignFlags & 8) != 0)
			{
				y -= totalHeight;
			}
			alignFlags &= 3;
		}

		while(true)
		{
			//  skip leading spaces
			while(ich < iEnd && text.charAt(ich) == ' ')
			{
				++ich;
			}
			if(ich >= iEnd)
			{
				break;
			}
		
			int iNextWord = GameEngine.indexOfChar(text, ich, iEnd, ' ');
			int nLineChars;

			while(iNextWord < iEnd - 1)
			{
				int iNextNextWord = GameEngine.indexOfChar(text, iNextWord + 1, iEnd, ' ');

				if(getTextWidth(text, ich, iNextNextWord - ich) > maxWidth)
				{
					break;
				}
				iNextWord = iNextNextWord;
			}
	
			//  compute how many chars we fit on a line
			int iLastWord = iNextWord;
	
			while(getTextWidth(text, ich, iLastWord - ich) > maxWidth)
			{
				--iLastWord;
			}
	
			//  eliminate trailing spaces
			iNextWord = iLastWord;

			// Trailing spaces are trimmed from the drawn length but the next line still starts at
			// iLastWord.
			while((iNextWord > ich) && (text.charAt(iNextWord - 1) == ' '))
			{
				--iNextWord;
			}
			nLineChars = iNextWord - ich;
			// An empty line after trimming ends drawing, which also prevents an endless loop when
			// no character fits.
			if(nLineChars <= 0)
			{
				break;
			}
			
			drawText(text, ich, nLineChars, x, y, alignFlags);
			ich = iLastWord;
			y += (getHeight() + separatorHeight);
		}
	}

	private void drawChars(int image, int texture, String text, int start, int nChars, int x, int y)
	{
		short charWidth = (short)((owner.bankTable[image] >> 16) & 0xFFFF);
		short charHeight = (short)(owner.bankTable[image] & 0xFFFF);
		
		short rectList = (short)(owner.bankTable[texture + 1] & 0xFFFF);
	
		short xOffset = (short)(((owner.bankTable[rectList] >> 16) & 0xFFFF));
		// Vertical offset is the rect's y minus a value in the fourth rect word.
		int yOffset = (short)(owner.bankTable[rectList] & 0xFFFF) - (short)((owner.bankTable[rectList + 3] >> 16) & 0xFFFF);
		short iFrameFirst = (short)((owner.bankTable[rectList + 2] >> 16) & 0xFFFF);
		short textureImg = (short)(((owner.bankTable[iFrameFirst] >> 16) & 0xFFFF));
		
		//  we use characters as an array index into the font graphic
		int iEnd = start + nChars;
		
		//  subsequent characters advance right
		for(int ich = start; ich < iEnd; ++ich, x += charWidth)
		{
			int ch = text.charAt(ich);
			boolean slash = false;
	
			//  remap character 161 to cell 190 of the font graphic
			if(ch == 161)
			{
				ch = 190;
			}
			else if(ch == 191 && owner.languageIndex == 3)
			{
				ch = 223;
			}
	
			//  an equals sign is drawn as two dashes, one pixel above and one below
			if(ch == '=')
			{
				ch = '-';
				slash = true;
			}
	
			//  characters from 190 up are stored 96 cells earlier in the font graphic
			if(ch >= 190)
			{
				ch -= 96;
			}
	
			//  position of the whole font graphic so that the wanted cell lands at (x, y)
			int srcX = x - (ch & 15) * charWidth + xOffset;
	
			int srcY = y - (ch >> 4) * charHeight + yOffset;
	
			if(slash)
			{
				owner.drawTile(textureImg, srcX, srcY - 1, x, y - 1, charWidth, charHeight, false);
				owner.drawTile(textureImg, srcX, srcY + 1, x, y + 1, charWidth, charHeight, false);
			}
			else
			{
				owner.drawTile(textureImg, srcX, srcY, x, y, charWidth, charHeight, false);
			}
		}
	}
	
	/**
	 * Bitmap fonts are fixed width: cell width from the upper 16 bits times length.
	 */
	final int getTextWidth(String text, int start, int len)
	{
		if(font != null)
		{
			return font.substringWidth(text, start, len);
		}
		
		return (short)(((owner.bankTable[imageIndex] >> 16) & 0xFFFF)) * len;
	}
	
	final void drawText(String text, int start, int len, int x, int y, int alignFlags)
	{
		int width = getTextWidth(text, start, len);
		int height = getHeight();
		
		// Bit 1 centres and bit 2 right-aligns horizontally; bits 4 and 8 do the same vertically.
		if((alignFlags & 1) != 0)
		{
			x -= width >> 1;
		}
		else if((alignFlags & 2) != 0)
		{
			x -= (width);
		}
		
		if((alignFlags & 4) != 0)
		{
			y -= (height >> 1);
		}
		else if((alignFlags & 8) != 0)
		{
			y -= (height);
		}
		
		if(font != null)
		{
			GameEngine.currentGraphics.setFont(font);
			GameEngine.currentGraphics.setClip(owner.clipX, owner.clipY, owner.clipWidth, owner.clipHeight);
			
			// The outline is a single shadow one pixel down and right, drawn before the main text.
			if(outlined)
			{
				GameEngine.currentGraphics.setColor(outlineColor);
				GameEngine.currentGraphics.drawSubstring(text, start, len, x + 1, y + 1, Graphics.LEFT|Graphics.TOP);
			}
			
			GameEngine.currentGraphics.setColor(red, green, blue);
			GameEngine.currentGraphics.drawSubstring(text, start, len, x, y, Graphics.LEFT|Graphics.TOP);
		}
		else
		{
			drawChars(imageIndex, bestIndex, text, start, len, x, y);
		}
	}

	TextRenderer(GameEngine owner, AccessTag tag)
	{
		this(owner);
	}
}
