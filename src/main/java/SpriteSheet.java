/*
 * Loads sprite metadata and palette offsets from bundled resources, then keeps a per-sprite cache
 * of decoded frames that is rebuilt between frames from a bitmask of requested sprites. A caller
 * clears the mask with clearNeeded, marks sprites with markNeeded, then calls updateFrames. That
 * call frees frames no longer requested, loads new ones in descending priority order, and moves
 * the current mask and frame lists into the "previous" slots for the next pass. A frame is either
 * the plain image file or the same PNG with its PLTE chunk bytes replaced from the "/pal"
 * resource. drawSprite draws a cached frame through a layout entry, and the text helpers wrap
 * strings into the shared textLines and lineFlags arrays before handing them to FontCanvas.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	
	/**
	 * Bitmask of sprites requested in the previous updateFrames pass. Four ints give 128 bits, so
	 * sprite indexes 0 to 127 fit.
	 */
	public static int[] prevNeeded=new int[4];
	public static int[] neededMask=new int[4];
	/**
	 * Number of distinct bits set in neededMask; updateFrames sizes its load list with it.
	 */
	public static int neededCount;
	
	public static byte spriteCount;
	public static int[] spritePriorities;
	public static int[][] spriteLayouts;
	public static String[] spriteNames;
	public static int[] spriteSizes;
	public static byte[] spriteFlags;
	public static Font[] fonts=new Font[2];
	public static int[] paletteOffsets;
	public static int[] paletteSizes;
	public static byte paletteCount;
	/**
	 * Decoded frames per sprite, in the same order as the id list in frameMasks[i][0]; null when
	 * the sprite is not loaded.
	 */
	public static Object[][] frameCache;
	public static byte[] buffer=null;
	public static short[][] spriteWidths;
	public static final byte[] palTag={(byte)'P', (byte)'L', (byte)'T', (byte)'E'};
	/**
	 * Per sprite, [0] is the palette-id list matching frameCache and [1] is the list wanted for
	 * the next pass. Id -1 means the image as stored in its file. updateFrames moves [1] into [0]
	 * when it finishes.
	 */
	public static byte[][][] frameMasks;
	/**
	 * Six-byte ring buffer for findSignature; after a match its two oldest slots hold the two
	 * bytes before the tag, which loadPalette reads as the chunk length.
	 */
	public static byte[] matchWindow=new byte[6];
	public static int matchPos;
	public static int matchIndex;
	public static int chunkLength;
	
	public static short[] spriteData;
	public static final byte[] lineHeights=new byte[1];
	public static final byte[] baselines=new byte[1];
	public static int progressTotal;
	public static int progressValue;
	public static boolean loadingActive;
	public static int loadCounter;
	public static Object[] tempFrames;
	public static Graphics graphics=null;
	public static int currentSprite;
	public static FontCanvas textRenderer=null;
	public static boolean rendererInitialized=false;
	public static String[] textLines=new String[26];
	public static byte[] lineFlags=new byte[26];
	
	/**
	 * fonts[0] is the only font created here, with a fixed line height of 13.
	 */
	static
	{
		fonts[0]=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeights[0]=13;
		baselines[0]=(byte)fonts[0].getBaselinePosition();
	}
	
	/**
	 * Must run before updateFrames, which indexes the arrays built here. Any read failure sets
	 * Assets.loadFailed and returns, so a failure in "/sprdata" also skips loading "/pal".
	 */
	public static void loadData()
	{
		int layoutLength;
		try
		{
			InputStream inStrm=EtchASketch.instance.getClass().getResourceAsStream("/sprdata");
			DataInputStream dataStream=new DataInputStream(inStrm);

			// 640 shorts: 256 read from the stream, then the same 256 negated, then the first 128
			// again.
			spriteData=new short[128*5];
			for (int i=0; i<256; i++)
			{
				spriteData[i]=dataStream.readShort();
				spriteData[256+i]=(short)-spriteData[i];
				if (i<128)
				{
					spriteData[512+i]=spriteData[i];
				}
			}

			spriteCount=(byte)dataStream.readShort();
			spriteNames=new String[spriteCount];
			spriteSizes=new int[spriteCount];
			spriteFlags=new byte[spriteCount];
			spritePriorities=new int[spriteCount];
			for (int j=0; j<spriteCount; j++)
			{
				spriteNames[j]=dataStream.readUTF();
				// An empty name marks an unused slot; no size, priority or flag values follow it
				// in the stream.
				if (spriteNames[j].length()==0)
				{
					spriteNames[j]=null;
					spriteSizes[j]=0;
					spriteFlags[j]=0;
					spritePriorities[j]=0;
				}
				else
				{
					spriteSizes[j]=dataStream.readInt();
					spritePriorities[j]=dataStream.readInt();
					spriteFlags[j]=dataStream.readByte();
				}
			}
			spriteLayouts=new int[dataStream.readShort()][];
			for (int i=0; i<spriteLayouts.length; i++)
			{
				if ((layoutLength=dataStream.readByte())==0)
				{
					spriteLayouts[i]=null;
				}
				else
				{
					spriteLayouts[i]=new int[layoutLength];
					for (int j=0; j<spriteLayouts[i].length; j++)
					{
						spriteLayouts[i][j]=dataStream.readByte();
						// A byte with the high bit set carries 7 low bits and is followed by the
						// high bits. For example bytes 0x85, 0x02 give 5 | (2<<7) = 261.
						if ((spriteLayouts[i][j]&0x80)!=0)
						{
							spriteLayouts[i][j]=(short)((spriteLayouts[i][j]&0x7F) | (dataStream.readByte()<<7));
						}
					}
				}
			}
			inStrm.close();
		}
		catch (Exception ex)
		{
			Assets.loadFailed=true;
			return;
		}
		// Built after the counts are known so every per-sprite array has spriteCount entries.
		spriteWidths=new short[spriteCount][1];
		frameCache=new Object[spriteCount][];
		frameMasks=new byte[spriteCount][2][];
		try
		{
			InputStream inStrm=EtchASketch.instance.getClass().getResourceAsStream("/pal");
			paletteCount=(byte)inStrm.read();
			paletteOffsets=new int[paletteCount+1];
			paletteSizes=new int[paletteCount];
			for (int i=0; i<paletteCount+1; i++)
			{
				// Each offset is a 4-byte big-endian value. There are paletteCount+1 of them, so
				// each palette's size is the gap to the next one; offsets 1, 49, 97 give sizes 48
				// and 48.
				paletteOffsets[i]=(inStrm.read()<<24)+(inStrm.read()<<16)+(inStrm.read()<<8)+inStrm.read();
				if (i>0)
				{
					paletteSizes[i-1]=paletteOffsets[i]-paletteOffsets[i-1];
				}
			}
			inStrm.close();
		}
		catch (Exception ex)
		{
			Assets.loadFailed=true;
			return;
		}
	}
	
	public static void setGraphics(Graphics p_graphics)
	{
		graphics=p_graphics;
	}
	
	public static void clearNeeded()
	{
		for (int i=0; i<neededMask.length; i++)
		{
			neededMask[i]=0;
		}
		neededCount=0;
	}
	
	/**
	 * Sprite 37 sets word 37>>5 = 1, bit 37&31 = 5. Repeated calls for the same index leave
	 * neededCount unchanged, and -1 is ignored.
	 */
	public static void markNeeded(int p_index)
	{
		if (p_index!=-1)
		{
			if ((neededMask[p_index>>5]&(1<<(p_index&0x1F)))==0)
			{
				neededMask[p_index>>5]|=1<<(p_index&0x1F);
				neededCount++;
			}
		}
	}
	
	public static void updateFrames()
	{
		// After the first pass has finished, each later pass shows progress through repaint and
		// serviceRepaints.
		if (loadCounter>0)
		{
			loadingActive=true;
		}
		if (loadingActive)
		{
			progressValue=0;
			progressTotal=1;
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
		}
		
		if (!rendererInitialized)
		{
			rendererInitialized=true;
			textRenderer=new FontCanvas();
		}
		
		// clean up any unused resources
		byte word=0, bit=0;
		// Sprites dropped since the last pass lose all frames. Sprites still wanted keep only the
		// frames the new list can reuse.
		for (int i=0; i<spriteCount; i++)
		{
			int mask=1<<bit;
			if ((neededMask[word]&mask)==0)
			{
				if ((prevNeeded[word]&mask)!=0)
				{
					// A null id list means frameCache holds a single default image, so only the
					// array reference is released.
					if ((frameMasks[i][0]!=null))
					{
						for (int f=0; f<frameCache[i].length; f++)
						{
							frameCache[i][f]=null;
						}
					}
					frameCache[i]=null;
				}
			}
			else
			{
				if ((prevNeeded[word]&mask)!=0)
				{
					if ((frameMasks[i][0]!=null))
					{
						// With no new list, the first default (-1) frame is kept; buildFrame then
						// finds it by its position in the old list.
						if (frameMasks[i][1]==null)
						{
							boolean keptDefault=false;
							for (int f=0; f<frameMasks[i][0].length; f++)
							{
								if (frameMasks[i][0][f]==-1&&!keptDefault)
								{
									keptDefault=true;
								}
								else
								{
									frameCache[i][f]=null;
								}
							}
						}
						else
						{
							// Frame f survives only if its palette id also appears in the new
							// list; buildFrame copies survivors by matching ids.
							for (int f=0; f<frameMasks[i][0].length; f++)
							{
								int j;
								for (j=0; (j<frameMasks[i][1].length&&frameMasks[i][0][f]!=frameMasks[i][1][j]); j++)
								;
								if (j>=frameMasks[i][1].length)
								{
									frameCache[i][f]=null;
								}
							}
						}
					}
				}
			}
			if (++bit>=32)
			{
				bit=0;
				word++;
			}
		}
		System.gc();
		
		// create load list
		int[] loadList=new int[neededCount];
		int[] subList=new int[neededCount];
		int listSize=0, mask;
		word=0;
		bit=0;
		buffer=null;
		// An impossible sprite index and a dropped buffer make the first loadPalette call of this
		// pass read its file again.
		currentSprite=65535;
		for (int i=0; i<spriteCount; i++)
		{
			mask=1<<bit;
			if ((neededMask[word]&mask)!=0)
			{
				loadList[listSize]=i;
				subList[listSize]=spritePriorities[i];
				listSize++;
			}
			if (++bit>=32)
			{
				bit=0;
				word++;
			}
		}
		// bubble sort
		for (int i=0; i<neededCount-1; i++)
		{
			for (int j=neededCount-2; j>=i; j--)
			{
				if (subList[j]<subList[j+1])
				{
					int t=subList[j];
					subList[j]=subList[j+1];
					subList[j+1]=t;
					t=loadList[j];
					loadList[j]=loadList[j+1];
					loadList[j+1]=t;
				}
			}
		}
		// load frames
		progressTotal=neededCount;
		int i;
		for (i=0; i<neededCount; i++)
		{
			if (loadingActive)
			{
				progressValue=i;
				GameCanvas.instance.repaint();
				GameCanvas.instance.serviceRepaints();
			}
			// Same word and bit split as markNeeded.
			mask=1<<(loadList[i]%32);
			word=(byte)(loadList[i]/32);
			
			if ((neededMask[word]&mask)==0)
			{
				continue;
			}
			// Newly requested sprite: build the requested frame list if there is one, otherwise
			// load one default image.
			if ((prevNeeded[word]&mask)==0)
			{
				if ((frameMasks[loadList[i]][1]!=null))
				{
					buildFrame(loadList[i]);
				}
				else
				{
					frameCache[loadList[i]]=new Image[1];
					frameCache[loadList[i]][0]=loadImage(loadList[i]);
				}
			}
			else
			{
				// Sprite kept from the last pass: rebuild only when it had or wants an id list; a
				// plain default-image sprite keeps its cache.
				if ((frameMasks[loadList[i]][0]!=null)||(frameMasks[loadList[i]][1]!=null))
				{
					buildFrame(loadList[i]);
				}
			}
		}
		if (loadingActive)
		{
			progressValue=i;
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
		}

		// finalize
		for (int j=0; j<prevNeeded.length; j++)
		{
			prevNeeded[j]=neededMask[j];
			neededMask[j]=0;
		}
		for (int l=0; l<spriteCount; l++)
		{
			// The requested list becomes the cached list, matching the order buildFrame stored in
			// frameCache.
			frameMasks[l][0]=frameMasks[l][1];
			frameMasks[l][1]=null;
		}
		buffer=null;
		loadingActive=false;
		System.gc();
		loadCounter++;
	}
	
	/**
	 * Makes up to three attempts with garbage collection between them. If all fail, img stays
	 * null, the width read throws, and the catch returns null.
	 */
	private static Object loadImage(int p_index)
	{
		Image img=null;
		InputStream inStrm=null;
		boolean loaded=false;
		int tries=0;
		try
		{
			inStrm=EtchASketch.instance.getClass().getResourceAsStream(spriteNames[p_index]);
			while (!loaded&&tries<3)
			{
				try
				{
					Image image=Image.createImage(spriteNames[p_index]);
					// Flag 0x2 copies the decoded image into a new mutable image of the same size.
					if ((spriteFlags==null)||(spriteFlags[p_index]&0x2)==0)
					{
						img=image;
					}
					else
					{
						img=Image.createImage(image.getWidth(), image.getHeight());
						img.getGraphics().drawImage(image, 0, 0, 0);
					}
					System.gc();
				}
				// Throwable, so that running out of memory, an Error, is retried too.
				catch (Throwable error)
				{}
				if (img!=null)
				{
					loaded=true;
				}
				else
				{
					System.gc();
					Runtime runtime=Runtime.getRuntime();
					runtime.gc();
					tries++;
					continue;
				}
			}
			spriteWidths[p_index][0]=(short)img.getWidth();
			inStrm.close();
		}
		catch (Exception ex)
		{
			try
			{
				inStrm.close();
			}
			catch (Exception ex1)
			{}
		}
		return img;
	}
	
	/**
	 * Builds tempFrames in the order of the requested id list, reusing cached frames where ids
	 * match, and then replaces frameCache[p_index] with it.
	 */
	private static void buildFrame(int p_index)
	{
		boolean needsLoad;
		byte[] indices=frameMasks[p_index][0];
		byte[] masks=frameMasks[p_index][1];
		
		if (masks!=null)
		{
			tempFrames=new Image[masks.length];
		}
		else
		{
			tempFrames=new Image[1];
		}
		
		// no new frame set: reuse the previous default frame or load it
		if ((indices!=null)&&(masks==null))
		{
			int t;
			for (t=0; (t<indices.length&&indices[t]!=-1); t++)
			;
			// The default frame that updateFrames kept is found at its old position t and becomes
			// the only frame.
			if (t<indices.length)
			{
				tempFrames[0]=frameCache[p_index][t];
				frameCache[p_index]=tempFrames;
				return;
			}
			else
			{
				tempFrames[0]=loadImage(p_index);
				frameCache[p_index]=tempFrames;
				return;
			}
		}
		
		for (int i=0; i<masks.length; i++)
		{
			needsLoad=false;
			
			// no previous frame set...
			if (indices==null)
			{
				// ...default frame
				if (masks[i]==-1)
				{
					// With no previous list, frameCache holds at most the single default image at
					// slot 0.
					if (frameCache[p_index]==null)
					{
						frameCache[p_index]=new Object[1];
					}
					if (frameCache[p_index][0]==null)
					{
						frameCache[p_index][0]=loadImage(p_index);
					}
					tempFrames[i]=frameCache[p_index][0];
				}
				else
				{
					needsLoad=true;
				}
			}
			else
			{
				int j;
				for (j=0; (j<indices.length&&masks[i]!=indices[j]); j++)
				;
				// frame already present in the previous set
				if (j<indices.length)
				{
					// j is the frame's position in the previous list, which is its slot in
					// frameCache.
					tempFrames[i]=frameCache[p_index][j];
				}
				else
				{
					int k;
					for (k=0; (k<i&&masks[k]!=masks[i]); k++)
					;
					// ...same frame requested earlier in this set
					if (k<i)
					{
						tempFrames[i]=tempFrames[k];
					}
					else
					{
						needsLoad=true;
					}
				}
			}
			
			if (needsLoad)
			{
				// ...default image, loaded from its file
				if (masks[i]==-1)
				{
					tempFrames[i]=loadImage(p_index);
				}
				// ...image built from the sprite file with another palette
				else
				{
					// loadPalette writes the result straight into tempFrames[i].
					loadPalette(p_index, masks[i], i);
				}
			}
		}
		frameCache[p_index]=tempFrames;
	}
	
	/**
	 * Returns the index just past the tag, or -1 if it is not found within len bytes. A tag at
	 * buf[37..40] returns 41, where the chunk data starts.
	 */
	private static int findSignature(byte[] buf, byte[] tag, int offset, int len)
	{
		int stopIndex=-1;
		
		// wipe window
		for (int i=0; i<6; i++)
		{
			matchWindow[i]=0;
		}
		matchPos=0;
		
		for (int i=offset; ((stopIndex==-1)&&(i<(offset+len))); i++)
		{
			// shift in a byte and wrap
			matchWindow[matchPos]=buf[i];
			matchPos=(byte)((matchPos+1)%6);
			
			// check for signature
			int t;
			// After a byte is written, matchPos is the oldest of the six window slots. Offsets +2
			// to +5 are therefore the four most recent bytes, and the two bytes before them stay
			// at +0 and +1 for the chunk length read.
			for (t=0; (t<4&&matchWindow[(matchPos+2+t)%6]==tag[t]); t++)
			;
			if (t==4)
			{
				// Setting stopIndex ends the loop, so the window keeps the bytes around the first
				// match.
				stopIndex=i+1;
			}
		}
		return stopIndex;
	}
	
	private static void loadPalette(int p_index, int tile, int frame)
	{
		// read color table info
		InputStream inStrm=null;
		
		// prepare buffer
		if ((buffer==null)||(buffer.length<spriteSizes[p_index]))
		{
			// The buffer only grows, so one array serves every sprite in a pass.
			buffer=new byte[spriteSizes[p_index]];
		}
		
		// The buffer still holds the last sprite file read, so the same sprite with another
		// palette skips the reload and reuses matchIndex and chunkLength. updateFrames resets
		// currentSprite to 65535 and drops the buffer, so every pass reads again.
		if (p_index!=currentSprite)
		{
			try
			{
				inStrm=EtchASketch.instance.getClass().getResourceAsStream(spriteNames[p_index]);
				int i=0;
					while (i<spriteSizes[p_index])
					{
						// read may return fewer bytes than asked, so the loop continues until the
						// whole file is in the buffer.
						i+=inStrm.read(buffer, i, spriteSizes[p_index]-i);
					}
				inStrm.close();
				
				matchIndex=findSignature(buffer, palTag, 0, spriteSizes[p_index]);
				if (matchIndex==-1)
				{
					return;
				}
				// The two bytes before "PLTE" form the low 16 bits of the big-endian PNG chunk
				// length.
				chunkLength=((matchWindow[matchPos]&0xFF)<<8)+(matchWindow[(matchPos+1)%6]&0xFF);
			}
			catch (Exception ex)
			{
				return;
			}
		}
		// The palette entry must be exactly the chunk length plus 4. For example, 48 bytes of
		// colour data need a 52-byte entry, whose last four bytes overwrite the chunk CRC.
		if ((paletteSizes[tile]-4)!=chunkLength)
		{
			return;
		}
		
		try
		{
			inStrm=EtchASketch.instance.getClass().getResourceAsStream("/pal");
			// skip and read may move fewer bytes than asked; skipBytes and readFully go on until
			// all are moved.
			DataInputStream dataIn=new DataInputStream(inStrm);
			dataIn.skipBytes(paletteOffsets[tile]);
			// Overwrites the palette data in place from matchIndex, so the rest of the file stays
			// as read.
			dataIn.readFully(buffer, matchIndex, paletteSizes[tile]);
			try
			{
				Image image=Image.createImage(buffer, 0, spriteSizes[p_index]);
				if ((spriteFlags==null)||(spriteFlags[p_index]&0x2)==0)
				{
					tempFrames[frame]=image;
				}
				else
				{
					tempFrames[frame]=Image.createImage(image.getWidth(), image.getHeight());
					((Image)tempFrames[frame]).getGraphics().drawImage(image, 0, 0, 0);
				}
				spriteWidths[p_index][0]=(short)((Image)tempFrames[frame]).getWidth();
				System.gc();
			}
			catch (Throwable error)
			{}
			inStrm.close();
		}
		catch (Exception ex)
		{
			try
			{
				inStrm.close();
			}
			catch (Exception ex2)
			{}
		}
		// Recorded so the next palette for the same sprite skips reading the file.
		currentSprite=p_index;
	}
	
	/**
	 * frame indexes frameCache in the order of the sprite's id list. Any exception, such as a
	 * missing frame, just skips the draw.
	 */
	public static void drawSprite(int p_index, int px, int py, int frame, int options)
	{
		if (p_index==-1)
		{
			return;
		}
		int[]arr=spriteLayouts[p_index];
		if (frameCache[arr[0]]==null)
		{
			return;
		}
		try
		{
			int drawX, drawY;
			int clipX, clipY;
			// Layout length picks the mode. In [sprite, srcX, srcY, w, h], px=10 with srcX=16
			// gives drawX=-6, and a clip at x=10 of width w shows only the image part from x=16.
			switch (arr.length)
			{
				case 1: // whole image
					drawX=px;
					drawY=py;
					clipX=clipY=0;
					break;
				case 5: // clipped
					drawX=px-arr[1];
					drawY=py-arr[2];
					clipX=px;
					clipY=py;
					if ((options&0)!=0)
					{
						drawX=px-(spriteWidths[arr[0]][0]-arr[1]-arr[3]);
					}
					break;
				// arr[5] and arr[6] shift both the clip and the image, so (px, py) acts as an
				// anchor inside the cut-out.
				case 7: // clipped + offset
					clipX=px-arr[5];
					clipY=py-arr[6];
					drawX=px-arr[1]-arr[5];
					drawY=py-arr[2]-arr[6];
					if ((options&0)!=0)
					{
						clipX=px-(arr[3]-arr[5]);
						drawX=px-(spriteWidths[arr[0]][0]-arr[1]-arr[3])-(arr[3]-arr[5]);
					}
					break;
				default:
					return;
			}
			if (arr.length!=1)
			{
				graphics.setClip(clipX, clipY, arr[3], arr[4]);
			}
			if (spriteFlags!=null&&(spriteFlags[arr[0]]&0x1)!=0)
			{
				graphics.drawImage((Image)frameCache[arr[0]][frame], drawX, drawY, Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				graphics.drawImage((Image)frameCache[arr[0]][frame], drawX, drawY, Graphics.TOP|Graphics.LEFT);
			}
			if (arr.length!=1)
			{
				// Resets the clip to the full 128 by 160 area.
				graphics.setClip(0, 0, 128, 160);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}
	
	public static int textWidth(String s)
	{
		return FontCanvas.textWidth(s);
	}
	
	/**
	 * y is moved up 6, and with bit 16 set and bit 8 clear it is moved up another half line. With
	 * y=40 and font 0 this gives 34, or 28. A negative len or one past the end draws the whole
	 * text.
	 */
	public static void drawText(Graphics graphics, int fontIndex, String text, int x, int y, int options, int len)
	{
		int y2=y-6;
		if ((options&8)==0)
		{
			if ((options&16)!=0)
			{
				y2=y2-(lineHeights[fontIndex]/2);
			}
			else // y2 unchanged
			{
			}
		}
		
		String s;
		if (len<0||len>=text.length())
		{
			s=text;
		}
		else
		{
			s=text.substring(0, len);
		}
		
		if ((options&1)!=0)
		{
			// Bit 256, which drawTextLines fills from lineFlags, selects FontCanvas's fifth
			// argument 0 instead of 1.
			if ((options&256)!=0)
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 0, 0);
			}
			else
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 1, 0);
			}
		}
		else
		{
			if ((options&256)!=0)
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 0, 0);
			}
			else
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 1, 0);
			}
		}
	}
	
	public static void drawTextLines(Graphics graphics, short[] order, String[] text, byte[]overrides, int x, int y, int width, int fontIndex, int f3, int ly, int options, boolean wrapText)
	{
		int lineY=y;
		int lineStep=ly;
		// -1024 means "use the font's line height".
		if (ly==-1024)
		{
			lineStep=lineHeights[fontIndex];
		}
		if (wrapText)
		{
			wrapText(order, text, overrides, width, fontIndex);
		}
		if (textLines==null)
		{
			return;
		}
		for (int i=0; i<textLines.length; i++)
		{
			if (textLines[i]==null)
			{
				return;
			}
			
			// Each line's override byte moves into bits 8 and up of options, where drawText reads
			// bit 256.
			drawText(graphics, fontIndex, textLines[i], x, lineY, options|(lineFlags[i]<<8), -1);
			
			if (Assets.stage==80)
			{
				// in this state the second line does not advance the position
				if (i!=1)
				{
					lineY+=lineStep;
				}
			}
			else
			{
				lineY+=lineStep;
			}
		}
	}
	
	/**
	 * Same as drawTextLines but every line goes through drawTextAligned at a fixed x of 53.
	 */
	public static void drawTextColumn(
		Graphics graphics, short[] order, String[] text, byte[] overrides,
		int y, int width, int fontIndex, int arg6, int ly,
		int options, boolean wrapText)
	{
		int lineY=y;
		int lineStep=ly;
		if (ly==-1024)
		{
			lineStep=lineHeights[fontIndex];
		}
		if (wrapText)
		{
			wrapText(order, text, overrides, width, fontIndex);
		}
		if (textLines==null)
		{
			return;
		}
		for (int i=0; i<textLines.length; i++)
		{
			if (textLines[i]==null)
			{
				return;
			}
			drawTextAligned(graphics, fontIndex, textLines[i], 53, lineY, options|(lineFlags[i]<<8), -1);
			
			if (Assets.stage==80)
			{
				if (i!=1)
				{
					lineY+=lineStep;
				}
			}
			else
			{
				lineY+=lineStep;
			}
		}
	}
	
	/**
	 * Splits the strings picked by order into textLines, giving each line its string's override
	 * byte, and returns the line count. textLines holds 26 entries, so the input must wrap to at
	 * most 26 lines.
	 */
	public static byte wrapText(short[] order, String[] text, byte[] overrides, int width, int fontIndex)
	{
		
		String str;
		// Keeps an 8-pixel margin inside width.
		width-=8;
		int start=0;
		int end=0;
		int wordBreak=0;
		int idx=0;
		byte l=0;
		int tw=0; // text width
		
		
		for (int z=0; z<textLines.length; z++)
		{
			textLines[z]=null;
		}
		
		while (idx<order.length)
		{
			str=text[order[idx]];
			while (end<str.length())
			{
				// wordBreak records the last space seen while the line still fits, so the break
				// falls before the word that overflowed.
				if ((str.charAt(end)==' '||end+1==str.length())&&tw<width)
				{
					wordBreak=end+1;
				}
				
				// The line breaks at the first space after the width is reached, so a line can run
				// past width by up to one word.
				if ((str.charAt(end)==' '&&tw>=width)||end+1==str.length())
				{
					textLines[l]=str.substring(start, wordBreak);
					lineFlags[l]=(overrides==null?0:overrides[idx]);
					tw=0;
					// The characters already passed after the break start the next line, so their
					// widths are counted again.
					for (int q=wordBreak; q<end; q++)
					{
						char tc=str.charAt(q);
						tw+=fonts[fontIndex].charWidth(tc);
					}
					l++;
					start=wordBreak;
					wordBreak=end+1;
				}
				
				if (end<str.length())
				{
					char c=str.charAt(end);
					tw+=fonts[fontIndex].charWidth(c);
				}
				
				end++;
				
				if (end>=str.length())
				{
					if (start<end)
					{
						textLines[l]=str.substring(start, end);
						lineFlags[l]=(overrides==null?0:overrides[idx]);
						l++;
					}
				}
			}
			idx++;
			// Each string in order starts on a new line.
			start=end=tw=wordBreak=0;
		}
		return l;
	}
	
	/**
	 * steps must be at least 2, since the colour step divides by steps-1.
	 */
	public static void fillGradient(Graphics graphics,
		int x, int y, int width, int height,
		int r1, int g1, int b1,
		int r2, int g2, int b2,
		int steps)
	{
		// Colours are kept in 16.16 fixed point across steps-1 intervals so the last band gets the
		// end colour. Red 0 to 255 over 4 steps gives 0, 85, 170, 255.
		int dr=((r2<<16)-(r1<<16))/(steps-1);
		int dg=((g2<<16)-(g1<<16))/(steps-1);
		int db=((b2<<16)-(b1<<16))/(steps-1);
		
		// Band edges are kept in fixed point so rounding spreads evenly. For example height 10
		// over 4 steps gives bands of 2, 3, 2 and 3 pixels. Rounding the band height up keeps
		// the bands to steps, so none is drawn past the end colour.
		int dy=((height<<16)+steps-1)/steps;
		int r=r1<<16;
		int g=g1<<16;
		int b=b1<<16;
		
		int l=0;
		int l2=dy;
		// Drawing is clipped to the rectangle so the last band cannot spill below it, then the
		// clip is reset to the full screen.
		graphics.setClip(x, y, width, height);
		while (l>>16<height)
		{
			graphics.setColor(r>>16, g>>16, b>>16);
			graphics.fillRect(x, y+(l>>16), width, (l2>>16)-(l>>16));
			r+=dr;
			// Only overflow above 255 is clamped.
			if (r>(0xff<<16))
			{
				r=(0xff<<16);
			}
			g+=dg;
			if (g>(0xff<<16))
			{
				g=(0xff<<16);
			}
			b+=db;
			if (b>(0xff<<16))
			{
				b=(0xff<<16);
			}
			l=l2;
			l2+=dy;
		}
		graphics.setClip(0, 0, 128, 160);
	}
	
	/**
	 * a weights c2 from 0 (all c1) to 256 (all c2). With low bytes 0 and 200 and a=64 the result
	 * is 0+(200*64>>8) = 50. The top byte of each colour is dropped.
	 */
	public static int blendColor(int c1, int c2, int a)
	{
		int retval=0;
		
		int r1=c1&0xFF;
		int r2=c2&0xFF;
		int g1=(c1>>8)&0xFF;
		int g2=(c2>>8)&0xFF;
		int b1=(c1>>16)&0xFF;
		int b2=(c2>>16)&0xFF;
		
		retval|=r1+(((r2-r1)*a)>>8);
		retval|=(g1+(((g2-g1)*a)>>8))<<8;
		retval|=(b1+(((b2-b1)*a)>>8))<<16;
		
		return retval;
	}
	
	/**
	 * Same layout rules as drawText, but passes 1 as FontCanvas's last argument.
	 */
	public static void drawTextAligned(Graphics graphics, int fontIndex, String text, int x, int y, int options, int len)
	{
		int y2=y-6;
		if ((options&8)==0)
		{
			if ((options&16)!=0)
			{
				y2=y2-(lineHeights[fontIndex]/2);
			}
			else // y2 unchanged
			{
			}
		}
		String s;
		
		if (len<0||len>=text.length())
		{
			s=text;
		}
		else
		{
			s=text.substring(0, len);
		}
		
		if ((options&1)!=0)
		{
			if ((options&256)!=0)
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 0, 1);
			}
			else
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 1, 1);
			}
		}
		else
		{
			if ((options&256)!=0)
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 0, 1);
			}
			else
			{
				FontCanvas.drawText(graphics, s, x+1-50, y2+2, 1, 1);
			}
		}
	}
	
}
