/*
 * Drives a serial-attached printer through the singleton Printer: init() opens the port, switches
 * it to 115200 baud, calls setPowerOn(true) and starts a MeesageThread, while free() stops that
 * thread, releases the port and calls setPowerOn(false). Each command is a byte array passed to
 * send() or sendAndReceive(), which forward to DeviceAPI; the text, barcode, bitmap and style
 * methods differ only in how they build those bytes. While isMsg is set, the background thread
 * polls a busy value through a shell read and a status query. It updates the shared static flags
 * isLeisure and isLackofpaper and posts PrinterStatus values to handler, which passes them to the
 * registered callback. Direct sendData, receiveData and sendAndReceiveData calls are refused
 * during that time.
 */
package com.rscja.deviceapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.PrinterBarcodeInvalidException;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 *  A class about printer
 */
public class Printer extends Device{
	
	static final String TAG = StringUtility.TAG + "Printer";
	
	/**
	 * Lazily created by getInstance() under the class lock; free() does not clear it, so the same
	 * object is reused after release.
	 */
	private static Printer single = null;
	
	/**
	 * Supplies the device name, UART and starting baud rate that init() and free() pass to
	 * DeviceAPI.
	 */
	protected DeviceConfiguration config;
	
	/**
	 * True while the printer is treated as idle. MeesageThread clears it on a busy reading and
	 * sets it after three idle readings in a row, init() and free() reset it to true, and NORMAL
	 * is posted only while it holds.
	 */
	static boolean isLeisure = true;
	
	/**
	 * Mirrors bit 2 of the last status byte; print(Bitmap, int, int) aborts and clears the cache
	 * while it is set.
	 */
	private static boolean isLackofpaper = false;
	
	/**
	 * Holds isMsg across free(), which must turn monitoring off for a while and then restore the
	 * caller's choice.
	 */
	private static boolean isMsgBeforeFree = true;
	
	/**
	 * Counts consecutive idle busy readings. Because it starts at 5, no LEISURE is posted until a
	 * busy reading has first reset it to 0.
	 */
	static int count = 5;
	
	boolean isDebug =false;
	
	/**
	 * Monitoring switch read by MeesageThread on every pass. It starts true, so sendData and the
	 * other direct I/O methods return -1 until setPrinterStatusCallBackEnable(false) is called.
	 */
	static volatile boolean isMsg = true;
	
	/**
	 * Keeps MeesageThread and the bitmap band loop running; set by a successful init() and cleared
	 * only by a successful free().
	 */
	static volatile boolean runing = false;
	
	/**
	 * Protected, so instances come through getInstance() or a subclass; the configuration is fixed
	 * at construction.
	 */
	protected Printer() {
		config = DeviceConfiguration.builderPrinterConfiguration();
	}
	
	/**
	 * 打印机当前的工作状态
	 * 在回调函数中可返回打印机以下当前工作状态
	 * <p/> 
	 * NORMAL：空闲状态<br/>
	 * OVERPRESSURE：合盖过重<br/>
	 * LACKOFPAPER：打印缺纸<br/>
	 * OVERHEATING：打印头过热<br/>
	 * PRESSUREAXISOPEN：压纸轴未打开<br/>
	 * PAPERSTUCK：卡纸<br/>
	 * SLICINGERROR：打印机切纸错误<br/>
	 * PAPERFINISH：纸将用尽<br/>
	 * CANCELPAPER：取消打印<br/>
	 * UNLEISURED：打印机忙<br/>
	 * LEISURE：打印机空闲<br/>
	 * <p/> 
	 * @see PrinterStatusCallBack
	 * @see Printer#setPrinterStatusCallBack(PrinterStatusCallBack)
	 * @see Printer#setPrinterStatusCallBackEnable(boolean)
	 */
	public enum PrinterStatus {
		NORMAL,OVERPRESSURE,LACKOFPAPER,OVERHEATING,PRESSUREAXISOPEN,
		PAPERSTUCK,SLICINGERROR,PAPERFINISH,CANCELPAPER,UNLEISURED, LEISURE,
	}
	/**
	 * 打印机当前的工作状态回调函数
	 * 如需使用打印机获取实时状态，请实现此回调函数
	 * <p/>
	 * @see Printer#setPrinterStatusCallBack(PrinterStatusCallBack).
	 * @see Printer#setPrinterStatusCallBackEnable(boolean).
	 */
	public interface PrinterStatusCallBack{
		/**
		 * Runs on the thread that owns handler's Looper, not on the polling thread.
		 */
		void message(PrinterStatus printerStatus);
	}
	
	PrinterStatusCallBack msgCallBack = null;
	
	/**
	 * 条形码类型
	 */
	public enum BarcodeType {
		UPC_A,	//UPC-A，码字长度为11，码字字符为0-9
		UPC_E, 	//UPC-E，码字长度为6，码字字符为0-9
		JAN13_EAN13,	//-JAN13(EAN13)，码字长度为12，码字字符为0-9
		JAN8_EAN8,	//JAN8(EAN8)，码字长度为7，码字字符为0-9
		CODE39,		//CODE39，码字字符：0-9 A-Z 空格 $ % * + - . /
		ITF_Interleaved_2_of_5,//ITF码（Interleaved 2 of 5），码字长度为2-255，且必须为偶数。码字字符为0-9
		CODABAR_NW_7,	//CODABAR（NW-7），码字长度为3-255，码字字符0-9,$,+,-,:,.,/ 首尾字符以A,B,C,D开始和结束
		CODE93,		//CODE93 码字长度为1-255，码字字符为ASCII码
		CODE128,	//CODE128 码字长度为1-255	码字字符为ASCII码
		UCC_EAN128,	//UCC/EAN-128 码字长度为1-255 码字字符为ASCII码
	}

	/**
	 *	<br/>回调函数状态转换
	 */
	Handler handler = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that constructs the Printer,
		// so callbacks arrive there; a message handled while no callback is set is dropped.
		public void handleMessage(Message msg) {
			if (msgCallBack != null) {
				// msg.obj is always a PrinterStatus here, so toString() gives its constant name
				// and valueOf() maps it back to the same value.
				PrinterStatus status  = PrinterStatus.valueOf(msg.obj.toString());
				msgCallBack.message(status);
			}
		}
	};
	/**
	 * 灰度转换
	 */
	private static int RGB2Gray(int r, int g, int b) {
		// Weighted luminance with weights summing to 1, truncated to int; for pure red (255, 0, 0)
		// it gives 76, which px2Byte treats as black.
		return (int) (0.29900 * r + 0.58700 * g + 0.11400 * b);
	}
	//	灰度小于128的像素为黑点，返回1，否则返回0
	private static byte px2Byte(int x, int y, Bitmap bitmap) {
		byte b;
		int pixel = bitmap.getPixel(x, y);
		// Only the RGB bytes are read and alpha is ignored, so a fully transparent pixel whose
		// colour bytes are zero counts as black.
		int red = (pixel & 0x00ff0000) >> 16;
		int green = (pixel & 0x0000ff00) >> 8;
		int blue = pixel & 0x000000ff;
		int gray = RGB2Gray(red, green, blue);
		if (gray < 128) {
			b = 1;
		} else {
			b = 0;
		}
		return b;
	}
	/**
	 * 通过shell读取打印机忙状态的gpio值
	 * @return 读到的一行内容，失败时为空字符串
	 */
	final String checkBusy() {
		// Stays empty if the shell cannot be started, the read fails or the first line is empty;
		// MeesageThread then skips the busy check for that pass.
		String result = "";
		BufferedReader reader = null;
		OutputStream os = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("sh");
			os = process.getOutputStream();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if(os != null){
				// The command and a trailing exit are written to the shell's stdin. Only the first
				// output line is read, and that read blocks until the shell prints or ends.
				os.write("cat /sys/bus/platform/drivers/pca953x/gpio_val".getBytes());
				os.write("\n".getBytes());
				os.flush();
				os.write("exit\n".getBytes());
				os.flush();
				String line = reader.readLine();
				if(line != null && line.length() > 0){
					result = line;
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "IOException " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Closes the streams and destroys the shell process on every path; errors while
			// closing are ignored.
			try {
				if(reader != null){
					reader.close();
				}
				if(os != null){
					os.close();
				}
				if(process != null){
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	/**
	 * 接收数据
	 * @param Data
	 * @return 读到的字节数，参数无效时返回-1
	 */
	private int receive(byte[] Data) {
		int n = -1;
		if(Data != null && Data.length > 0){
			// Returns whatever DeviceAPI reports; a null or empty buffer gives -1 without touching
			// the device.
			n = DeviceAPI.getInstance().PrinterReceive(Data, Data.length);
		}
		return n;
	}
	/**
	 * 发出数据
	 * @param Data
	 * @return n
	 */
	private int send(byte[] Data) {
		int n = -1;
		if(Data != null && Data.length > 0){
			if(isDebug){
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("send==>   ");
				try {
					for (int i = 0; i < Data.length; i++) {
						// Masking with 0xFF turns a negative byte into 0-255 before formatting, so
						// -1 logs as FF and 10 is padded to 0A.
						String str = Integer.toHexString(Data[i] & 0xFF);
						if(str.length() == 1){
							str = "0" + str;
						}
						sBuilder.append(str.toUpperCase());
						sBuilder.append(" ");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG,sBuilder.toString());
			}
			// Runs whether or not debug is on; only the hex log depends on that flag.
			n = DeviceAPI.getInstance().PrinterSend(Data, Data.length);
		}
		return n;
	}
	/**
	 * 同步发送读取数据
	 * @param Data
	 * @param ReceiveData
	 * @return n
	 */
	final int sendAndReceive(byte[] Data,byte[] ReceiveData) {
		// Both buffers must be non-empty; otherwise -1 is returned and nothing is sent. The
		// receive buffer's length is passed as the maximum to read.
		int n = -1;
		if(Data != null && Data.length > 0 && ReceiveData != null && ReceiveData.length > 0){
			if(isDebug){
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("sendAndReceive==>   ");
				try {
					for (int i = 0; i < Data.length; i++) {
						String str = Integer.toHexString(Data[i] & 0xFF);
						if(str.length() == 1){
							str = "0" + str;
						}
						sBuilder.append(str.toUpperCase());
						sBuilder.append(" ");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG,sBuilder.toString());
			}
			n = DeviceAPI.getInstance().PrinterSendAndReceive(Data, Data.length, ReceiveData, ReceiveData.length);
		}
		return n;
	}
	

	/**
	 * 监听打印机状态
	 * @param status 打印机返回的状态字节
	 */
	final void sendPriterStatus(byte status) {
		if(isDebug){
			Log.e(TAG, "sendPriterStatus==> status="+status);
		}
		// isOk is decided by bit 0 first and then cleared by any other set bit, so NORMAL is
		// posted only when the whole byte is zero and the printer is idle.
		boolean isOk = false; 
		// Each set bit posts its own message, so one byte can raise several callbacks; for
		// example, 0x05 posts OVERPRESSURE and then LACKOFPAPER.
		if(((status >> 0) & 1) == 1){
			isOk = false;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.OVERPRESSURE;
			handler.sendMessage(msg);
		}else{
			isOk = true ;
		}
		if(((status >> 1) & 1) == 1){
			isOk = false ;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.PRESSUREAXISOPEN;
			handler.sendMessage(msg);
		}
		if(((status >> 2) & 1) == 1){
			isOk = false;
			// This is the only place isLackofpaper changes, so it follows the most recent status
			// byte and clears as soon as bit 2 reads 0.
			isLackofpaper = true;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.LACKOFPAPER;
			handler.sendMessage(msg);
		}else{
			isLackofpaper = false;
		}
		if(((status >> 3) & 1) == 1){
			isOk = false ;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.OVERHEATING;
			handler.sendMessage(msg);
		}
		if(((status >> 4) & 1) == 1){
			isOk = false ;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.PAPERSTUCK;
			handler.sendMessage(msg);
		}
		if(((status >> 5) & 1) == 1){
			isOk = false ;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.SLICINGERROR;
			handler.sendMessage(msg);
		}
		if(((status >> 6) & 1) == 1){
			isOk = false ;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.PAPERFINISH;
			handler.sendMessage(msg);
		}
		if(((status >> 7) & 1) == 1){
			isOk = false ;
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.CANCELPAPER;
			handler.sendMessage(msg);
		}
		if(isOk && isLeisure){
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.NORMAL;
			handler.sendMessage(msg);
		}
	}
	/**
	 * 设置打印机波特率
	 * @param baudRate
	 */
	private void setBaudRate(int baudRate){
		// The length field is the count of decimal digits plus 2, and the byte after it is left at
		// 0.
		byte[]cmdBaudRate = new byte[2];
		cmdBaudRate[0] = (byte) (String.valueOf(baudRate).length()+2);
		char[] ch = String.valueOf(baudRate).toCharArray();
		// Seven fixed bytes are followed by the ASCII digits of the rate; for 115200 that is 6
		// digits, a 13-byte array and a length byte of 8.
		byte[] byteArray = new byte[7+ch.length];
		byteArray[0] = 0x1D;
		byteArray[1] = 0x28;
		byteArray[2] = 0x45;
		byteArray[3] = cmdBaudRate[0];
		byteArray[4] = cmdBaudRate[1];
		byteArray[5] = 0x0B;
		byteArray[6] = 0x01;
		for (int i = 0; i < ch.length; i++) {
			byteArray[i+7] = (byte) ch[i]; 
		}
		if(isDebug)
			for (int i = 0; i < byteArray.length; i++) {
				Log.e(TAG, "cmdBaudRate["+i+"]="+byteArray[i]);
			}
		send(byteArray);
		try {
			// Pauses 200 ms after sending, before the caller reopens the port.
			Thread.sleep(200);
		} catch (Exception e) {
		}
	}
	/**
	 * 清除打印缓存
	 */
	public void clearCache() {
		// Sent as one fixed sequence followed by a one-second pause; print(Bitmap, int, int) calls
		// it when paper runs out mid-image.
		byte[] byteArray = new byte[]{0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08};
		send(byteArray);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 恢复默认 
	 */
	public void restoreDefault() {
		// Sends a two-byte command and waits 800 ms before returning, so the caller needs no delay
		// of its own.
		byte[] byteArray = new byte[]{0x1B, 0x40};
		send(byteArray);
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送数据给打印机
	 * @param data
	 * @return 发送的字节数；状态监听开启时返回-1
	 */
	public int sendData(byte[] data) {
		// Direct traffic is refused while monitoring is on, because MeesageThread is then sending
		// and reading through the same DeviceAPI printer calls.
		if(isMsg){
			return -1;
		}
		return send(data);
	}
	
	/**
	 * 从打印机读取数据
	 * @param data
	 * @return 读到的字节数；状态监听开启时返回-1
	 */
	public int receiveData(byte[] data) {
		if(isMsg){
			return -1;
		}
		return receive(data);
	}
	/**
	 * 发送数据给打印机，并从打印机读取数据
	 * @param sendData
	 * @param receiveData
	 * @return 读到的字节数；状态监听开启时返回-1
	 */
	public int sendAndReceiveData(byte[] sendData, byte[] receiveData) {
		if(isMsg){
			return -1;
		}
		return sendAndReceive(sendData, receiveData);
	}
	/**
	 * 获取Printer实例
	 */
	public static Printer getInstance(){
		// Synchronizing on the class guarantees one instance even when several threads call this
		// first.
		synchronized (Printer.class) {
			if (single == null) {
				single = new Printer();
			}
			return single;
		}
	}
	/**
	 * 释放Printer实例及资源
	 */
	public synchronized boolean free() {
		// Monitoring is switched off, and the 200 ms pause gives MeesageThread time to finish a
		// poll in progress before the port is released.
		isMsgBeforeFree = isMsg ;
		isMsg = false;
		try {
			Thread.sleep(200);
		} catch (Exception e) {	

		}
		int n = DeviceAPI.getInstance().PrinterFree(config.getDeviceName());
		if(n == 0){
			// Clearing runing ends MeesageThread's loop and stops any bitmap printing at the next
			// column or band check.
			runing = false;
			try {	

			Thread.sleep(500);
			} catch (Exception e) {	

			}
			setPowerOn(false);
			isLeisure = true;
			// The saved flag is restored on both outcomes, so a later init() resumes monitoring as
			// the caller last set it.
			isMsg = isMsgBeforeFree ;
			return true;
 		}else{
 			Log.e(TAG, "free() err:"+n);
 			isMsg = isMsgBeforeFree ;
			return false;
		}
	}
	/**
	 * 初始化Printer(所有上层 Printer 函数调用之前要先调用本函数)
	 * @return true：成功  false：失败
	 */
	public synchronized boolean init() {
		// Opens at the configured baud rate first, because the rate switch below must be sent at
		// that rate before the port is reopened at 115200.
		int n = DeviceAPI.getInstance().PrinterInit(config.getDeviceName(), config.getUart(), config.getBaudrate());
		if(n == 0){
			try {	
				Thread.sleep(500);
			} catch (InterruptedException e) {	
				e.printStackTrace();
			}
			// Tells the printer to use 115200, then reopens the local port at the same rate so
			// both sides agree.
			setBaudRate(115200);
			n = DeviceAPI.getInstance().PrinterSerialPortOpen(config.getDeviceName(), config.getUart(), 115200);
			if(n == -1){
				// If the reopen fails, the device is released again and runing is left as it was,
				// so no polling thread starts.
				DeviceAPI.getInstance().PrinterFree(config.getDeviceName());
				return false;
			}
			isLeisure = true;
			setPowerOn(true);
			runing = true;
			// Started only after runing is true, because the thread's loop ends as soon as it
			// reads false.
			new MeesageThread().start();
			return true;

 		}else{
 			Log.e(TAG, "init() err:"+n);
			return false;
		}
	}
	/**
	 * 以模式33打印条形码，二维码或是矩阵图片
	 * @param bitmap 待打印的条形码，二维码或是矩阵图片
	 * @param time 打印行的间隔时间（毫秒，小于100时不打印）
	 */
	public void print(Bitmap bitmap, int time) {
		// Same as the three-argument form with mode 33.
		print(bitmap, 33, time);
	}
	/**
	 * 打印条形码，二维码或是矩阵图片
	 * @use 默认一次只打印一行 
	 * @param bitmap 待打印的条形码，二维码或是矩阵图片
	 */
	public void print(Bitmap bitmap) {
		// Uses mode 33 with a 500 ms pause between bands.
		print(bitmap, 33, 500);
	}
	/**
	 * 打印条形码，二维码或是矩阵图片
	 * @param bitmap 待打印的矩阵图片
	 * @param mode 打印模式 建议用 <div>
	 * <b>mode = <b>33 		 -- 24/3  一行24点 逐行打印</b><br/>
	 * <b>mode = <b>32 		 -- 24/3  一行24点 逐点打印</b><br/>
	 * <b>mode = <b>0  		 -- 8/1   一行8点 逐行打印</b><br/>
	 * <b>mode = <b>1  		 -- 8/1   一行8点 逐点打印</b><br/>
	 *</div>
	 * @param time
	 * 打印行的间隔时间（毫秒，小于100时不打印）
	 */
	public void print(Bitmap bitmap, int mode, int time) {
		// An unsupported mode, a null bitmap or a delay under 100 ms returns without sending
		// anything.
		if (bitmap == null || !(mode == 0 || mode == 1 || mode == 32 || mode == 33)) {
			return ;
		}
		if (time < 100) {
			return ;
		}
		// A single byte is sent before any image data.
		send(new byte[] { 0x0D});
		// 设置图片的宽度 最大打印宽度384
		int width = 384;
		// Columns beyond 384 are cut off; narrower images keep their own width.
		if (bitmap.getWidth() <= width ){
			width = bitmap.getWidth();
		}
		int height = bitmap.getHeight();
		// 打印模式转换
		int model; // 一列的点数
		int num; // 一列的字节数
		// Modes 32 and 33 pack 24 vertical dots into 3 bytes per column; modes 0 and 1 pack 8 dots
		// into 1 byte.
		if (mode == 33 || mode == 32) {
			model = 24; // 32,33 模式一行24点
			num = 3;
		} else {
			model = 8; // 0,1 模式一行8点
			num = 1;
		}
		// 行数
		int row = height / model;
		// 一行图片数据的字节数
		int collunm = width * num;
		// The header below carries the mode and then the width as low byte followed by high byte,
		// so 384 becomes 128 and 1.
		int nextline = 1;//换行数为一行

		// 图片打印指令及图片的宽度
		byte[] head = new byte[] { 0x1B, 0x2A, (byte) mode,
				(byte) (width % 256), (byte) (width / 256) };
		// One buffer holds the header, every column of one band and a closing byte; for a 384-wide
		// image in mode 33 that is 5 + 1152 + 1 = 1158 bytes. The band count is the height divided
		// by dots per band, rounded down, so a 50-pixel-high image in mode 33 prints 2 bands and
		// drops its last 2 pixel rows.
		byte[] baudData = new byte[head.length + collunm + nextline];
		// 循环打印行数
		for (int k = 0; k < row && runing; k++) {
			// Each band rewrites the buffer from just after the header, so the same array is
			// reused for every band.
			int position = head.length; // 图片数据的起始位置
			// 循环打印一遍图片的宽像素点
			for (int i = 0; i < width; i++) {
				if(!runing){
					break;
				}
				boolean leisure = isLeisure;
				// Lack of paper aborts the whole image and clears the printer cache; a busy
				// printer is only logged, and packing continues.
				if(!leisure || isLackofpaper){
					if(isLackofpaper){
						Log.e(TAG, "print(Bitmap bitmap,int mode) ==>终止打印图片! 打印机缺纸!");
						clearCache();
						return ;
					}
					if(leisure){
						break;
					}
					Log.e(TAG, "print(Bitmap bitmap,int mode) ==>打印图片! 打印机忙!");
				}
				// A fresh zeroed array is needed per column, because dots are added into it with
				// +=.
				byte[] bytes = new byte[num];
				// 从上至下处理一列的像素点
				for (int h = 0; h < model; h++) {
					int flag = px2Byte(i, k * model + h, bitmap);
					if (flag == 1) {
						// The top dot of each byte is the high bit: dot 0 sets 0x80 in byte 0, dot
						// 9 sets 0x40 in byte 1, and dot 23 sets 0x01 in byte 2.
						bytes[h/8] += 128 >> (h % 8);
					}
				}
				System.arraycopy(bytes, 0, baudData, position, bytes.length);
				position += bytes.length;
			}
			// The header is copied after packing and fills the first five bytes, which the column
			// loop skips.
			System.arraycopy(head, 0, baudData, 0, head.length);
			// 行尾换行
			baudData[baudData.length - 1] = 0x0A;
			send(baudData);
			try {
				// The pause between bands is the time argument, in milliseconds.
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 打印一维条形码
	 * <p/>UCC/EAN-128：ASCII码及0xC1-0xC4
	 * <p/>CODE128：ASCII码及0xC1-0xC4
	 * <p/>CODE93：ASCII码
	 * <p/>CODABAR(NW-7)：0-9 : $ + . - /，首尾字符为A-D
	 * <p/>ITF码(Interleaved 2 of 5)：0-9
	 * <p/>CODE39：0-9 A-Z - .空格 $ / + % *
	 * <p/>UPC-A：0-9
	 * <p/>UPC-E：0-9
	 * <p/>JAN8(EAN8)：0-9
	 * <p/>JAN13(EAN13)：0-9
	 * @param contents 待打印的内容
	 * @param type 条形码类型
	 * @throws PrinterBarcodeInvalidException
	 */
	public void print(String contents, BarcodeType type) throws PrinterBarcodeInvalidException {
		// Null or empty contents return silently, with no exception and nothing sent.
		if(contents == null || contents.length() == 0){
			return ;
		}
		int head = 0;
		int size = 0;

		// Encoded with the platform default charset; the length checks below count these bytes,
		// not characters.
		byte[] barcodeId = contents.getBytes();
		int len = barcodeId.length;
        // Each case checks the length and the allowed bytes and throws
        // PrinterBarcodeInvalidException on a mismatch, then picks the type byte placed in the
        // header. Fixed-length types need the exact length, e.g. UPC_A needs 11 digits.
        switch (type) {
		case UPC_A: //UPC-A，码字长度为11，码字字符为0-9
			size = 11;
			if(len != size){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			if(!StringUtility.isDecimal(contents)){
				throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
			}
			head = 0x41;
			break;
		case UPC_E: 	//UPC-E，码字长度为6，码字字符为0-9
			size = 6;
			if(len != size){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			if(!StringUtility.isDecimal(contents)){
				throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
			}
			head = 0x42;
			break;
		case JAN13_EAN13:	//-JAN13(EAN13)，码字长度为12，码字字符为0-9
			size = 12;
			if(len != size){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			if(!StringUtility.isDecimal(contents)){
				throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
			}
			head = 0x43;
			break;
		case JAN8_EAN8:	//JAN8(EAN8)，码字长度为7，码字字符为0-9
			size = 7;
			if(len != size){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			if(!StringUtility.isDecimal(contents)){
				throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
			}
			head = 0x44;
			break;
		case CODE39:		//CODE39，码字字符：0-9 A-Z 空格 $ % * + - . /
			for (int i = 0; i < barcodeId.length; i++) {
				byte b = barcodeId[i];
				// Accepts digits, uppercase letters, space, 0x24, 0x25 and 0x2A-0x2F except 0x2C.
				// Because && binds tighter than ||, the 0x2C exclusion applies only to that last
				// range.
				if((b >= 0x30 && b <= 0x39) || (b >= 0x41 && b <= 0x5A) 
						|| b == 0x20 || b == 0x24 || b == 0x25 || (b >= 0x2A && b <= 0x2F) && b != 0x2C){
					
				}else{
					throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
				}
			}
			head = 0x45;
			break;
		case ITF_Interleaved_2_of_5:	//ITF码（Interleaved 2 of 5），码字长度为2-255，且必须为偶数。码字字符为0-9
			if(len < 2 || len > 255 || len%2 != 0){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			if(!StringUtility.isDecimal(contents)){
				throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
			}
			head = 0x46;
			break;
		case CODABAR_NW_7:	//CODABAR（NW-7），码字长度为3-255，码字字符0-9,$,+,-,:,.,/ 首尾字符以A,B,C,D开始和结束
			if(len < 3 || len > 255){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			// Only the inner bytes are checked against the digit and symbol set; the first and
			// last bytes are checked separately below against 0x41-0x44.
			for (int i = 1; i < barcodeId.length-1; i++) {
				byte b = barcodeId[i];
				if((b >= 0x30 && b <= 0x39) || (b >= 0x2D && b <= 0x2F) || b == 0x24 || b == 0x2B || b == 0x3A){
					
				}else{
					throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
				}
			}
			if(barcodeId[0] < 0x41 || barcodeId[0] > 0x44 ||
					barcodeId[barcodeId.length-1] < 0x41 || barcodeId[barcodeId.length-1] > 0x44){
				throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
			}
			head = 0x47;
			break;
		case CODE93:		//CODE93 码字长度为1-255
			if(len < 1 || len > 255){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}else{
				for (int i = 0; i < barcodeId.length; i++) {
					// The byte is sign-extended, so any byte of 0x80 or above is negative and
					// rejected.
					int b = barcodeId[i];
					if(b >= 0x00 && b <= 0x7F){
						
					}else{
						throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
					}
				}
				head = 0x48;
			}
			break;
		case CODE128:	//CODE128 码字长度为1-255	码字字符为ASCII码
			if(len < 1 || len > 255){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			for (int i = 0; i < barcodeId.length; i++) {
				// Masking keeps values unsigned, so besides 0x00-0x7F the bytes 0xC1-0xC4 also
				// pass.
				int b = barcodeId[i]&0xff;
				if(b >= 0x00 && b <= 0x7F){
					
				}else if(b >= 0xC1&& b <= 0xC4){
					
				}else{
					throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
				}
			}
			head = 0x49;
			break;
		case UCC_EAN128:	//UCC/EAN-128 码字长度为1-255 码字字符为ASCII码
			if(len < 1 || len > 255){
				throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
			}
			for (int i = 0; i < barcodeId.length; i++) {
				int b = barcodeId[i]&0xff;
				if(b >= 0x00 && b <= 0x7F){
					
				}else if(b >= 0xC1 && b <= 0xC4){
					
				}else{
					throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
				}
			}
			head = 0x4A;
			break;
		default:
			break;
		}
        // The frame is two command bytes, the type byte, the length and then the data; UPC_A
        // "01234567890" gives 15 bytes with type 0x41 and length 11.
        byte[] baudData = new byte[len+4];
        baudData[0] = 0x1D;
        baudData[1] = 0x6B;
        baudData[2] = (byte) head;
        baudData[3] = (byte) len;
        for (int i = 0; i < len; i++) {
        	baudData[4+i] = barcodeId[i];
		}
		send(baudData);
		
	}
	@SuppressWarnings("unused")
	class MeesageThread extends Thread{
		/**
		 * With monitoring on, each pass reads the busy value, queries the status byte and then
		 * sleeps 100 ms; with monitoring off it only sleeps 100 ms.
		 */
		public void run() {
			while(runing){
				if(isMsg){
					
					String data =checkBusy();//data为busy的值 无符号
					// At least three characters are needed; the last two are parsed as a hex byte,
					// and bit 2 of that byte means busy.
					if(data != null && data.length()>2){
						 int len = data.length();
						 String string = data.substring(len-2, len);
						 byte[] bit = StringUtility.hexString2Bytes(string);
						 if((bit[0] >> 2 & 1) == 1){
							 if(isDebug)
								 Log.d(TAG, "打印机状态忙: data"+data+" count="+count+"  isLeisure=false");
							 Message msg = Message.obtain();
							 msg.obj = PrinterStatus.UNLEISURED;
							 handler.sendMessage(msg);
							 isLeisure = false;
							 // Any busy reading restarts the idle count, so LEISURE is posted
							 // once, on the third consecutive idle reading: busy, idle, idle, idle
							 // posts it at the third idle.
							 count = 0; 
						}else{
							 if(isDebug)
								 Log.d(TAG, "打印机状态闲: data"+data+" count="+count+"  isLeisure=false");
						    count++;
						    if(count == 3){
								isLeisure = true;
								Message msg = Message.obtain();
								msg.obj = PrinterStatus.LEISURE;
								handler.sendMessage(msg);
							}
						}
					}
					// Rechecked because the shell read can take a while, and free() or
					// setPrinterStatusCallBackEnable(false) may turn monitoring off meanwhile; the
					// status query is then skipped.
					if(!isMsg){
						continue;
					}
					if(!runing){
						return;
					}
					byte[] checkSendData = new byte[]{0x10,0x04,0x05};
					byte[] checkReceiveData = new byte[10];
					// Only the first reply byte is decoded, and only when the exchange returned a
					// positive count.
					int ret = sendAndReceive(checkSendData, checkReceiveData);
					if(ret > 0){
						sendPriterStatus(checkReceiveData[0]);
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	public void print(String contents){
		if (contents == null || contents.length() == 0) {
			Log.e(TAG, "print() content is null");
			return;
		}
		// Text without a charset is encoded as GBK.
		print(contents,"gbk");
	}
	/**
	 * 
	 * @param contents
	 * @param charsetName "gbk","utf-8"...
	 */
	public void print(String contents,String charsetName){
		if (contents == null || contents.length() == 0) {
			Log.e(TAG, "print() content is null");
			return;
		}
		try {
			// A null or empty charset name falls back to GBK; an unsupported name is caught below,
			// and nothing is sent.
			String charset="gbk";
			if(charsetName != null && !charsetName.isEmpty()){
				charset = charsetName;
			}
			byte[] bt = contents.getBytes(charset);
			send(bt);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the bytes unchanged and, unlike sendData, is not blocked while monitoring is on.
	 */
	public void print(byte[] data){
		if(data == null || data.length == 0){
			Log.e(TAG, "print() content is null");
			return;
		}
		send(data);
	}
	
	/**
	 * 自定义设置打印字体样式
	 * @param isDoubleWidth 是否倍宽
	 * @param isDoubleHeight 是否倍高
	 * @param charSpace 字符间距
	 * @param reverse 字符反显
	 * @param shadow 字符加阴影
	 * @param italic 字符倾斜
	 * @param underline 字符加下画线
	 */
	public void setPrintCharacterStyle(boolean isDoubleWidth,boolean isDoubleHeight,boolean charSpace,boolean reverse,
			boolean shadow,boolean italic,boolean underline){
		// Each flag is prepended, so the final string reads left to right: underline, italic,
		// reverse, shadow, charSpace, double height, double width, then a fixed 0. Setting only
		// underline gives "10000000", and setting only double width gives "00000010".
		String a;
		if(isDoubleWidth){
			a = "1";
		}else{
			a = "0";
		}
		if(isDoubleHeight){
			a = "1" + a;
		}else{
			a = "0" + a;
		}
		if(charSpace){
			a = "1" + a;
		}else{
			a = "0" + a;
		}
		if(shadow){
			a = "1" + a;
		}else{
			a = "0" + a;
		}
		if(reverse){
			a = "1" + a;
		}else{
			a = "0" + a;
		}
		if(italic){
			a = "1" + a;
		}else{
			a = "0" + a;
		}
		if(underline){
			a = "1" + a;
		}else{
			a = "0" + a;
		}
		a = a+"0";
		// StringUtility.BitToByte turns the 8-character string into the single byte sent after the
		// two command bytes.
		byte[] byteArray = new byte[]{0x1B, 0x21,
				StringUtility.BitToByte(a)
				};
		send(byteArray);
	}

	/**
	 *	自定义设置打印灰度
	 *  @param level  1-8
	 */
	public void setPrintGrayLevel(int level){
		// Values outside 1-8 are ignored silently; a valid level is sent as a raw byte.
		if(level < 1 || level > 8)
			return ;
		byte[] byteArray = new byte[]{0x1B, 0x6D,(byte) level};
		send(byteArray);
	}


	/**
	 *	自定义设置打印速度
	 *  @param level  0-2
	 */
	public void setPrintSpeed(int level){
		if(level < 0 || level > 2)
			return ;
		byte[] byteArray = new byte[]{0x1C, 0x73,(byte) level};
		send(byteArray);
	}
	
	/**
	 * 设置打印左边空白距离
	 * @param i (0-47)
	 */
	public void setPrintLeftMargin(int i) {
		// Values outside 0-47 return without sending; the same range guards the right margin
		// below.
		if(i < 0 || i > 47)
			return ;
		byte[] byteArray = new byte[]{0x1B, 0x6C,(byte) i};
		send(byteArray);
	}
	
	/**
	 * 设置打印右边空白距离
	 * @param i (0-47)
	 */
	public void setPrintRightMargin(int i) {
		if(i < 0 || i > 47)
			return ;
		byte[] byteArray = new byte[]{0x1B, 0x51,(byte) i};
		send(byteArray);
	}
	
	/**
	 * 设置走纸行数
	 * @param i (0-255)
	 */
	public void setFeedRow(int i) {
		if(i < 0 || i > 255)
			return ;
		// The cast keeps the low 8 bits, so 255 is sent as 0xFF.
		byte[] byteArray = new byte[]{0x1B, 0x64,(byte) i};
		send(byteArray);
	}
	
	/**
	 * 设置打印机行间距
	 * @param i (0-255)
	 */
	public void setPrintRowSpacing(int i) {
		if(i < 0 || i > 255)
			return ;
		byte[] byteArray = new byte[]{0x1B, 0x33,(byte) i};
		send(byteArray);
	}
	
	/**
	 * 设置条码的宽度(粗细)
	 * @param i (1-6)
	 */
	public void setBarcodeWidth(int i) {
		if(i < 1 || i > 6)
			return ;
		byte[] byteArray = new byte[]{0x1D, 0x77,(byte) i};
		send(byteArray);
	}
	
	/**
	 * 设置条码的高度
	 * @param i (1-255)
	 */
	public void setBarcodeHeight(int i) {
		if(i < 1 || i > 255)
			return ;
		byte[] byteArray = new byte[]{0x1D, 0x68,(byte) i};
		send(byteArray);
	}
	
	/**
	 * 设置条码下方是否显示对应的数字
	 * @param i 0-3  0不显示，其他显示
	 */
	//条形码HRI字符的打印位置
	public void setBarcodeHRI(int i) {
		if(i < 0 || i > 3)
			return ;

		// Unlike the other setters, the value is sent as its ASCII digit, so 2 goes out as 0x32,
		// not 0x02.
		String str = i + "";
		byte[] byteArray = new byte[]{0x1D, 0x48,str.getBytes()[0]};
		send(byteArray);
	}
	
	/**
	 * 设置是否监听打印机状态并返回状态
	 * @param isCallBack true:监听打印机是不是忙，再返回打印机状态  false:不监听打印机是不状态
	 */
	
	public void setPrinterStatusCallBackEnable(boolean isCallBack){
			isMsg = isCallBack;
			// Disabling waits 500 ms so the polling thread can finish its current pass before the
			// caller starts direct I/O; enabling returns at once.
			if(!isCallBack){
			try {	
				Thread.sleep(500);
			} catch (InterruptedException e) {	
				e.printStackTrace();
			}
		}
	}
	/**
	 * 设置打印机状态回调函数 
	 * @param msgCallBack
	 */
	public void setPrinterStatusCallBack(PrinterStatusCallBack msgCallBack) {
		// handler reads this field as each message is handled, so passing null stops delivery even
		// of messages already queued.
		this.msgCallBack = msgCallBack;
	}
}
