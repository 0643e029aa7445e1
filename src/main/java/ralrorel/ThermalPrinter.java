/*
 * Drives a thermal printer through a native library loaded from a fixed system path, behind one
 * shared instance whose constructor initializes the device. Most public methods forward straight
 * to a private native call and return its status code, which the public constants name: zero for
 * normal, negative values for faults. Images take a Java path first: a file or Bitmap wider than
 * 384 pixels is scaled to 384 wide, each pixel is thresholded to one bit, and the bits are packed
 * after a 5-byte size header before _print_logo receives them. setGray and setDispMode check their
 * ranges in Java and return an error code without calling native code when the value is out of
 * range.
 */
package ralrorel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.UnsupportedEncodingException;

public final class ThermalPrinter {

	private static ThermalPrinter thermalPrinter;

	public final static int NORMAL_STATE        =  0;
	
	/**
	 * Negative status codes; NO_LOGO_DATA, GRAY_INVAILD and DISPLAY_MODE_INVAILD are returned by
	 * checks in this class, the rest can only come back from native calls.
	 */
	public final static int  OPEN_FONT_FAIL      = -1301;
	public final static int  NO_LOGO_DATA        = -1302;
	public final static int  LOGO_TOO_LARGE      = -1303;
	public final static int  DECOMPRESS_LOGO_FAIL= -1304;
	public final static int  NO_PAPER            = -1305;
	public final static int  OVER_TEMPERATURE    = -1306;
	public final static int  OVER_VOLTAGE        = -1307;
	public final static int  WORK_CANCEL         = -1308;
	public final static int  IS_BUSY             = -1309;
	public final static int  FONT_INVAILD        = -1310;
	public final static int  GRAY_INVAILD        = -1311;
	public final static int  DISPLAY_MODE_INVAILD= -1312;
	public final static int  MOTOR_FAULT         = -1313;
	
	/**
	 * Display modes; setDispMode accepts exactly the range 0 to 2 that these span.
	 */
	public final static int  UMODE              = 0;
	public final static int  DMODE              = 1;
	public final static int  CMODE              = 2;
	
	public final static int  ASC6X8_DEF         = 0x01;
	public final static int  ASC8X16_DEF        = 0x02;
	
	public final static int  ASC6X8             = 0x03;
	public final static int  ASC6X12            = 0x04;
	public final static int  ASC8X16            = 0x05;
	public final static int  ASC12X24           = 0x06;
	public final static int  ASC16X24           = 0x07;
	public final static int  ASC16X32           = 0x08;
	
	public final static int  ASC8X16B           = 0x0A;
	public final static int  ASC12X24B          = 0x0B;
	public final static int  ASC16X24B          = 0x0C;
	public final static int  ASC16X32B          = 0x0D;
	
	public final static int  ASC12X24Y          = 0x0F;
	public final static int  ASC16X24Y          = 0x10;
	public final static int  ASC16X32Y          = 0x11;
	
	public final static int  ASC12X24YB         = 0x13;
	public final static int  ASC16X24YB         = 0x14;
	public final static int  ASC16X32YB         = 0x15;
	
	public final static int  ARABIC16   		= 0x01;
	public final static int  ARABIC32   		= 0x02;
	
	public final static int  HZK12             = 0x01;
	public final static int  HZK14             = 0x02;
	public final static int  HZK16             = 0x03;
	public final static int  HZK16F            = 0x04;
	public final static int  HZK24F            = 0x05;
	public final static int  HZK24H            = 0x06;
	public final static int  HZK24K            = 0x07;
	public final static int  HZK24S            = 0x08;
	public final static int  HZK40S            = 0x09;
	public final static int  HZK48S            = 0x0A;
	
	private static final int MAX_PRINT_LINE   = 500;

	private static final int CMD_PAPER_BWD    = 49;
	private static final int CMD_PAPER_FWD    = 50;

	static {
		// Runs when the class is first loaded, so the library is bound before any native method
		// below can be called; a missing file throws UnsatisfiedLinkError here.
		System.load("/system/lib/libposprinter.so");
	}
	
	/**
	 * The JVM initializes this holder class on the first getInstance call, so the single instance
	 * and its native init are created lazily and only once, even across threads.
	 */
	private static class ThermalPrinterHolder{
		private static ThermalPrinter thermalPrinter = new ThermalPrinter();
	}
	
	public static ThermalPrinter getInstance() {
		return ThermalPrinterHolder.thermalPrinter;		
	}

	/**
	 * Native initialization happens once, when the singleton is built; the boolean that init
	 * returns is not kept.
	 */
	private ThermalPrinter() {		
		init();		
	}
	
	private boolean init() {
		return _init();
	}
	
	/**
	 * Converts a colour to luminance with integer weights 30/59/11 plus 50 for rounding, then
	 * marks dark pixels as 1 (a dot to print). Pure red (255,0,0) gives (7650+50)/100 = 77, at
	 * most 0xA0 (160), so 1; grey 200 gives 200, so 0. Alpha is ignored, so a fully transparent
	 * pixel with black RGB prints as a dot.
	 */
	private char binaryzationPixel(int pixelColor) {
		int result=0;
		int red  = Color.red(pixelColor);
		int green= Color.green(pixelColor);
		int blue = Color.blue(pixelColor);
		int grey = (30*red + 59*green + 11*blue +50)/100;
		if(grey<=0xA0)
			result=1;

		return (char)result;
	}
	
	/**
	 * Packs one bitmap row into bytes, eight pixels per byte with the leftmost pixel in the top
	 * bit. For width 10 there are 2 bytes; the second holds pixels 8 and 9 in its two top bits,
	 * and the six shifts past the edge leave zeros.
	 */
	private byte[] getRowByte(Bitmap bitmap,int row) {
		int width=bitmap.getWidth();
		int width_byte=(width+7)/8;
		
		byte[] row_byte=new byte[width_byte];
		char twobyte = 0;
		for(int i = 0; i < width_byte; i++) {
			twobyte=0;
			for(int j = 0; j < 8; j++) {
				twobyte<<=1;
				if((i*8+j)<width) {
					twobyte += binaryzationPixel(bitmap.getPixel(i*8+j, row));
				}
			}
			row_byte[i]=(byte)(twobyte&0xFF);
		}

		return row_byte;
	}
	
	private byte[] convert2PrintBuffer(Bitmap bitmap)
	{
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int width_byte=(width+7)/8;
		
		// The header takes 5 bytes and each row takes width_byte bytes. The buffer is 24000 bytes,
		// or larger when the rows need more: at 384 pixels wide a row is 48 bytes, so from 500
		// rows on.
		byte[] print_buf=new byte[Math.max(24000, 5+height*width_byte)];

		// Header layout: width big-endian in bytes 0-1, height in bytes 2-3, byte 4 zero, then
		// rows at offset 5 + row*width_byte. Width 384 is stored as 0x01, 0x80.
		print_buf[0] = (byte) ((width >> 8) & 0xFF);
		print_buf[1] = (byte) (width & 0xFF);
		
		print_buf[2] = (byte) ((height >> 8) & 0xFF);
		print_buf[3] = (byte) (height & 0xFF);
		
		print_buf[4]=0;
		for(int i=0; i < height;i++) {
			byte[] temp=getRowByte(bitmap,i);
			System.arraycopy(temp,0,print_buf,5+i*width_byte,width_byte);
		}
		
		return print_buf;
	}

	/**
	 * Builds a Matrix scale from the requested size and copies the whole source through it with
	 * filtering; the result's pixel size is the scaled size rounded by createBitmap.
	 */
	private static Bitmap zoomImage(Bitmap bgimage, double newWidth,  double newHeight) {  
        // 获取这个图片的宽和高  
        float width = bgimage.getWidth();  
        float height = bgimage.getHeight();  
        // 创建操作图片用的matrix对象  
        Matrix matrix = new Matrix();  
        // 计算宽高缩放率  
        float scaleWidth = ((float) newWidth) / width;  
        float scaleHeight = ((float) newHeight) / height;  
        // 缩放图片动作  
        matrix.postScale(scaleWidth, scaleHeight);  
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width,  
                (int) height, matrix, true);  
    }  

	/**
	 * decodeFile fills options.outWidth and outHeight while it decodes. Only images over 384 wide
	 * are scaled, to 384 wide with height 384*height/width in integer math: 1000x600 becomes
	 * 384x230 (230400/1000 = 230.4, truncated).
	 */
	private Bitmap imageShrink(String path){

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmapTemp = BitmapFactory.decodeFile(path, options);
		int width,height;
		/* 获取bitmap的长和宽 */
		height = options.outHeight;
		width = options.outWidth;

		Bitmap shrinkBmp = bitmapTemp;
		if(width > 384) {
			shrinkBmp = zoomImage(bitmapTemp,384,384*height/width);
		}

		return shrinkBmp;
	}

	/**
	 * Same rule as the path overload, for a Bitmap already in memory; narrower bitmaps are
	 * returned unchanged.
	 */
	private Bitmap imageShrink(Bitmap bitmap){
		int width,height;
		/* 获取bitmap的长和宽 */
		height = bitmap.getHeight();
		width = bitmap.getWidth();

		Bitmap shrinkBmp = bitmap;
		if(width > 384) {
			shrinkBmp = zoomImage(bitmap,384,384*height/width);
		}

		return shrinkBmp;
	}

	public int  getState() {
		return  _get_state();
	}
	
	public int  getFontEN() {
		return _get_font_en();
	}
	
	public int  getFontCH() {
		return _get_font_ch();
	}
	
	public int  setFont(int fizeCH,int fontStyleCH) {
		return _set_font(fizeCH,fontStyleCH);
	}
	
	/**
	 * Levels 0 to 7 are accepted; on success 0 is returned whatever the native call reports.
	 */
	public int  setGray(int gray) {
		if(gray<0 || gray>7)
			return GRAY_INVAILD;
		_set_gray(gray);
		return 0;
	}
	
	public int  getGray() {
		return _get_gray();
	}
			
	public int  feedPaper(int dots) {
		return _feed_paper(dots);
	}
	
	public void stopFeedPaper() {
		_stop_paper();
	}
	
	public int  getTemperature(){
		return _get_temperature();
	}
	
	/**
	 * Any nonzero native result counts as out of paper.
	 */
	public boolean isPaperOut() {
		if(_check_paper() != 0)
			return true;
		else
			return false; 
	}
	
	/**
	 * Any nonzero native result counts as over temperature.
	 */
	public boolean isOverTemperature() {
		if(_check_temperature() != 0)
			return true;
		else
			return false; 
	}
		
	public void initBuffer()
	{
		_init_buf();
	}
	
	public void setHeightAndLeft(int height,int left) {
		_set_height_left(height,left);
	}
	
	public void setLineSpacing(int spacing) {
		_set_line_step(spacing);
	}
		
	public int  print(String content) {
		return _print(content);
	}
	
	public int  printLine(byte[] color) {
		return _print_line(color);
	}
	
	public int  setDispMode(int mode) {
		
		// The valid modes are UMODE, DMODE and CMODE.
		if(mode < UMODE || mode > CMODE)
			return DISPLAY_MODE_INVAILD;
		// Returns 0 after the call regardless of what the native call reports.
		_set_disp_type(mode);
		return 0;
	}

	public void setStep(int step) {
		_set_step(step);
	}
	
	public void shiftRight(int offset) {
		_shift_right(offset);
	}
	
	/**
	 * The bytes go to the native call unchanged; only null is rejected.
	 */
	public int  printLogo(int height,int left,byte[] logoData) {
		if(logoData == null )
			return NO_LOGO_DATA;
		
		return _print_logo(height,left,logoData);
	}
	
	/**
	 * A file that can't be decoded leaves no bitmap and yields NO_LOGO_DATA.
	 */
	public int printLogo(int height,int left,String path) {
		Bitmap bitmap = imageShrink(path);
		if(bitmap == null)
			return NO_LOGO_DATA;

		return _print_logo(height,left,convert2PrintBuffer(bitmap));
	}

	/**
	 * Null is checked before scaling, since imageShrink reads the bitmap's size.
	 */
	public int printLogo(int height,int left,Bitmap bitmap) {
		if(bitmap == null)
			return NO_LOGO_DATA;

		bitmap = imageShrink(bitmap);

		return _print_logo(height,left,convert2PrintBuffer(bitmap));
	}

	public int  printStart() {
		return _print_start();
	}
	
	/**
	 * Passes 1 as the native argument named overTimeSec and returns its result.
	 */
	public int  waitForPrintFinish() {
		return _wait_end(1);
	}
	
	public void printStop() {
		_wait_cancel();
	}
	
	public int  printArabic(String content)
	{
		byte[] strArr = null;
		byte[] strIn  = null;
		try {
			// The "Unicode" charset writes a 2-byte byte order mark before big-endian UTF-16. The
			// mark is dropped here, so the native call gets only character bytes. Its length
			// argument is in bytes, two per character. An empty string gets no mark and no bytes.
			strArr = content.getBytes("Unicode");
			
			// For "ab", getBytes gives 6 bytes (2 mark + 4 character bytes); strIn gets 4, copied
			// from offset 2.
			strIn = new byte[Math.max(strArr.length-2, 0)];
			System.arraycopy(strArr, strArr.length-strIn.length,strIn, 0, strIn.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		return _print_arabic(strIn, strIn.length);
	}
	
	public int  setFontArabic(int height)
	{
		return _set_font_arabic(height);
	}
	
	public int  getFontArabic()
	{
		return _get_font_arabic();
	}

	/**
	 * Each public method above calls one of these; the library loaded in the static block must
	 * export them under JNI names for this class.
	 */
	private native boolean _init();
	private native int     _get_state();
	private native int     _wait_end(int overTimeSec);
	private native boolean _wait_cancel();
	private native int     _get_font_en();
	private native int     _get_font_ch();
	private native int     _set_font(int fizeCH,int fontStyleCH);
	private native int     _set_gray(int gray);
	private native int     _get_gray();
	private native int     _feed_paper(int dots);
	private native int     _stop_paper();
	private native int     _get_temperature();
	private native int     _check_paper();
	private native int     _check_temperature();
	private native int     _init_buf();
	private native int     _set_height_left(int height, int left);
	private native int     _set_line_step(int step);
	private native int     _print(String content);
	private native int     _print_line(byte[] color);
	private native int     _set_disp_type(int mode);
	private native int     _set_step(int step);
	private native int     _shift_right(int offset);
	private native int     _print_logo(int height,int left,byte[] logoData);
	private native int     _print_start();
	private native int     _get_font_arabic();
	private native int     _set_font_arabic(int height);
	private native int     _print_arabic(byte[] strBufIn,int len);
	
}
