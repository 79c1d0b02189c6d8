/*
 * Draws text in a bitmap font on a Canvas by clipping one of two glyph-sheet images to a single
 * character cell. A character's position in charSet picks its pixel width from charWidths, its x
 * position in the sheet from charOffsets and, by index range, its row. The constructor must run
 * before any drawing, because it loads the static images that drawChar reads. textWidth and
 * drawText measure text the same way, with a space counting as 2 pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final  class FontCanvas extends Canvas{
	
	public static Image fontImage2; 
	public static Image fontImage3;
	public static String charSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00e1\u00e0\u00e2\u00e4\u00e9\u00e8\u00ea\u00eb\u00ed\u00ec\u00ee\u00ef\u00f3\u00f2\u00f4\u00f6\u00fa\u00f9\u00fb\u00fc" +
			"\u00e7\u00f1\u00c1\u00c0\u00c2\u00c4\u00c9\u00c8\u00ca\u00cb\u00cd\u00cc\u00ce\u00cf\u00d3\u00d2\u00d4\u00d6\u00da\u00d9\u00db&\u00dc\u00c7\u00d1+*-!@#$%?()=/:;.,'_\"\"\u00a9\u00b0\u00bf\u00a1\u00df\u00ab\u00bb\u00c3\u00e3\u00d5\u00f5";
	/**
	 * Indexed in step with charSet, so each entry is the advance in pixels for the character at
	 * that charSet position.
	 */
	public static int[] charWidths = {
		// SMALL SIZE TABLE
		6,6,5,6,6, 5,6,6,3,4, 5,3,9,6,6, 6,5,4,5,5, 6,6,8,7,6, 5,7,7,7,7,
        7,6,7,7,5, 6,7,6,8,7, 7,7,8,7,6, 7,7,8,8,7, 7,7,7,4,6, 6,7,5,6,6,
        7,6,6,6,6, 6,5,5,5,5, 3,3,4,4,6, 6,6,6,6,6, 6,6,6,6,8, 8,8,8,6,6,
        6,6,3,3,4, 4,6,6,6,6, 6,6,6,6,6, 8,8,6,5,3, 3,11,8,6,12, 6,4,4,3,4,
        2,3,3,3,2, 6,5,6,9,4, 7,3,7,7,7, 6,5,5,5
        	};
	
	/**
	 * with 1 pixel separation (to avoid artifacts)
	 */
	public static int[] charOffsets = 
	{
		//  SMALL FONT POSITION TABLE
		0,5,10,15,20, 25,29,34,39,41, 44,49,51,59,64, 
		69,74,79,82,87, 91,96,101,108,114, 119,124,130,
		0,6,11,17,22, 28,34,38,42,48, 53,60,66,72,78,
		85,91,96,102,108, 115,122,0,6,12, 18,21,26,31,37,
		41,46,51,57,62, 67,72,77,82,86, 90,94,98,100,102,
		105,108,113,118,0, 5,10,15,20, 25,30,35,41,47,
		53,59,64,69,74, 79,81,83,86,89, 94,99,104,109,114,
		119,124,0,5,12, 19,24,28,30,32, 40,47,52,63,68, 
		71,74,78,82,83, 85,87,89,90,95, 99,103,111,114,119,
		121,127,133,139,145, 150,155
	};
	
	public FontCanvas(){
		try{
			
		fontImage2=Image.createImage("/font2.png");
		fontImage3=Image.createImage("/font3.png");
		System.out.println("image created..");
		}catch(Exception e){
			System.out.println("========"+e);
		}
	}
	
	public final void paint(Graphics g) {
		
		// Covers a 128x160 area in whatever color the Graphics currently has.
		g.fillRect(0,0,128,160);
			
	}
	
	// Total pixel width of the text; a space counts as 2 pixels
	public static int textWidth(String text){
		// A character missing from charSet makes indexOf return -1, and charWidths[-1] then
		// throws.
		int width=0;
		int nChars=text.length();
		for(int i=0;i<nChars;i++){
			char c=text.charAt(i);
			if(c==' ')
				width+=2;
			else
				width+=charWidths[charSet.indexOf(c)];
		}
		return width;
	}
	
	public static void drawText(Graphics g,String text,int x,int y,int anchor,int size){
		int xx,yy,wx,incx=0,i;
		xx=x;
		yy=y;
		int nChars=text.length();
		char chars[] = new char[nChars];
		text.getChars(0,nChars,chars,0);
		
		for(i=0;i<text.length(); i++){
			if(chars[i]==' '){
				incx+=2;//char width
				continue;
			}
			incx+=charWidths[charSet.indexOf(chars[i])];
		}
		
		// These three answer strings get fixed shifts instead of centering. Other text is centered
		// on x=64 unless anchor is 1, so a width of 20 gives xx=54.
		if (text.equals("YES")) 
			xx+=40;
		else if (text.equals("S\u00cd"))
			xx+=44;
		else if (text.equals("NO"))
			xx+=44;
		else
			if(anchor!=1)
				xx=64-(incx/2);
		for(i=0;i<nChars;i++){
			if(chars[i]==' '){
				wx=2;
			}else{
				drawChar(g, chars[i], xx, yy, size);
				wx=charWidths[charSet.indexOf(chars[i])];
			}
			xx+=wx;
		}

	}
	
	
	private static void drawChar(Graphics g, char c, int x, int y, int size){
		
		int h=14;
		int xx, yy,index;
		
		 
		index=charSet.indexOf(c);
		xx=x;
		yy=y;

		if(index==-1) return;
			
		// The clip is one pixel narrower than the advance, which leaves out the separating column
		// in the sheet.
		g.setClip(xx,yy,charWidths[index]-1,h);
		
		// the font image holds the glyphs in rows of 14 pixels
		if(index>103){
			yy=yy-14*4;
		}else if(index>103-27){
			yy=yy-14*3;
		}else if(index>76-27){
			yy=yy-14*2;
		}else if(index>27){
			yy=yy-14*1;
		}
		
		xx=xx-charOffsets[index];
		
		try{
			// Size 1 draws from fontImage2, and any other size draws from fontImage3.
			if(size==1)
				g.drawImage(fontImage2,xx,yy+2,0);
			else
				g.drawImage(fontImage3,xx,yy+2,0);
		}catch(Exception e){
			System.out.println("catch "+e);
		}
		// The clip is reset afterwards so later drawing is not confined to the last glyph cell.
		g.setClip(0, 0, 120, 147);
	}



}
