/*
 * Shows an image fetched again and again from the applet's server as a video feed. init starts a
 * LoginThread, which calls OnLoginSucc with a login ID. OnLoginSucc builds the image path, asks
 * the server for frame rate, user count, timeout and a voice flag, then starts run on a new
 * thread. run sleeps 1000/m_FrameRate ms per pass, redraws through DrawVideo and re-reads the
 * settings now and then. A FrameRateTimer calls OnFrameRateTimer, which averages the frames
 * counted per call and, after m_TimeOut calls, sets m_bIsTimeout to end fetching.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

public class DispVideo extends Applet implements Runnable {

	private URL m_Url; //图片路径
	private String m_UserID; //用户名
	private int m_AppletWidth; // 程序宽度
	private int m_AppletHeight; // 程序高度
	String m_VideoPath; //视频路径
	private Image m_Video; //图像
	private int m_cx; //图像宽度
	private int m_cy; //图像高度
	private Thread m_VideoThread = null; //线程
	volatile boolean m_VideoThreadStop = true; //线程停止标志
	/**
	 * Ten most recent per-call frame counts; -1 marks an unused slot, which OnFrameRateTimer
	 * leaves out of the average.
	 */
	private int[] m_FrameRateArray;  
	private int m_FrameRate = 1; //帧速率
	private String m_OnlineUsers = "1"; //在线用户数
	/**
	 * Replaced by the server's timeout= value when present.
	 */
	private int m_TimeOut = 100;    //超时前的计时器触发次数
	private boolean m_bIsVoiceEnabled = false; //语音开关
	private int m_FrameRateTimerCount = 0;	// a counter for get the Frame Rate
	private volatile boolean m_bIsTimeout = false; //超时标志
	/**
	 * Counts OnFrameRateTimer calls toward m_TimeOut; reset in run and when the timeout fires.
	 */
	private int m_TimeoutCount; 
	/**
	 * Set to 1 on a failed settings request or a failed image; paint then shows the unavailable
	 * message.
	 */
	private int m_iVideoError = 0; //视频错误标志

	public void init() {

		m_Url = getCodeBase();
		m_AppletWidth = this.getSize().width;
		m_AppletHeight = this.getSize().height;
		m_VideoPath = "null";
		m_FrameRateArray = new int[10];
		for(int i=0;i<10;i++)
		{
			m_FrameRateArray[i] = -1;
		}

		// 由登录线程LoginThread 完成登录过程
		LoginThread loginThread = new LoginThread(this, m_Url);
		// Login runs off the applet thread; the video thread starts only from its OnLoginSucc
		// callback, so nothing is drawn before login succeeds.
		loginThread.start();
	}

	public void paint(Graphics g) {
		if (m_iVideoError == 1)
		{
			g.setColor(Color.black);
			String strVideoError = "The video is currently unavailable!";
			Font font = new Font("Verdana", Font.BOLD, 14);
			FontMetrics fm = g.getFontMetrics(font);
			g.setFont(font);
			// Both lines are centered horizontally, and the offsets 50 and 15 put the first line
			// higher; e.g. height 300 and font height 18 give tops at 116 and 133, each then
			// shifted down by the ascent.
			g.drawString(strVideoError, (m_AppletWidth-fm.stringWidth(strVideoError))/2,
				           ((m_AppletHeight-50-fm.getHeight())/2)+fm.getAscent());
			String strError2 = "Please try again later.";
			g.drawString(strError2, (m_AppletWidth-fm.stringWidth(strError2))/2, 
				            ((m_AppletHeight-15-fm.getHeight())/2)+fm.getAscent());
		}
	}

	/**
	 * Synchronized with OnFrameRateTimer; m_Video must be assigned here before DrawVideo flushes
	 * it.
	 */
	public synchronized void OnLoginSucc(String strUserID) {

		/* 当登录成功后，这个函数会被登录线程调用并传入我们的登录标识strUserID, 
		 * 然后据此得到视频所在的地址m_VideoPath 并启动视频线程。
		 */
	    m_UserID = strUserID;
        System.out.println(m_UserID);
        m_VideoPath = "/image/video/trackercamvideo/appletvideo.jpg?userID=" + m_UserID;
		m_Video = getImage(m_Url, m_VideoPath); // 获取视频所在的图像对象。
		// 获取上传者的帧率、在线用户和超时
		get_FrameRate_OnlineUsers();

		// 启动视频线程
		m_VideoThread = new Thread(this);
		m_VideoThreadStop = false;
		m_VideoThread.start();
	}

	// 仿效c用法的简单轻量级解读
	public String parseValue(String szIn, String szTag) {

		// Returns the text after the first szTag up to the next '&' or the end, or "failed" if the
		// tag is absent; e.g. "a=1&FrameRate=15&users=3" with "FrameRate=" gives "15", and a
		// present but empty value gives "".
		int iIndex = szIn.indexOf(szTag);
		if (iIndex < 0)
			return "failed";

		String rValue;
		String retValue = "";

		rValue = szIn.substring(iIndex + szTag.length());
		for (int j = 0; j < rValue.length(); j++) {
			if (rValue.charAt(j) != '&') {
				retValue = retValue + rValue.charAt(j);
			} else
				break;
		}

		return retValue;
	}

	/*
	 * 向服务器请求上传端的帧率(FrameRate)、在线用户数、超时和语音开关,
	 * 返回值为以'&'分隔的"名称=值"格式。
	 */
	private boolean get_FrameRate_OnlineUsers() {
        
		String res;
		String strHost = m_Url.getHost();
		int iPort = m_Url.getPort();
		// getPort is -1 when the code base URL has no explicit port.
		if (iPort < 0)
			iPort = 80;

		HttpClient httpClient = new HttpClient(strHost, iPort); //HTTP客户端
		String strAddr = "/image/video/trackercamvideo/appletvideo.fru?userID=";
		String strHttpHead = "";
		// The path string also carries the protocol version and the blank line ending the request
		// header.
		strAddr += m_UserID + " HTTP/1.0\r\n\r\n";
		res = httpClient.REQUEST(strHttpHead, strAddr, false);
        System.out.println(res);
		// On failure the earlier settings stay and paint switches to the error text.
		if (res.equals("failed")) {
			m_iVideoError = 1;
			repaint();
			return false;
		}

		// Reset first so a missing FrameRate= falls back to 1; values below 1 are raised because
		// run divides 1000 by this, and a non-numeric value throws NumberFormatException.
		m_FrameRate = 1; // 缺省值为1
		String strFrameRate = parseValue(res, "FrameRate=");
		if (!(strFrameRate.equals("failed"))) {
			m_FrameRate = Integer.parseInt(strFrameRate);
			if (m_FrameRate < 1)
				m_FrameRate = 1;
		}

		String strOnlineUsers;
		strOnlineUsers = parseValue(res, "users=");
		if (!(strOnlineUsers.equals("failed"))) {
			m_OnlineUsers = strOnlineUsers;
		}

		String strTimeout;
		strTimeout = parseValue(res, "timeout=");
		if (!(strTimeout.equals("failed"))) {
			m_TimeOut = Integer.parseInt(strTimeout);
		}

		String strEnable;
		strEnable = parseValue(res, "enable=");
		if (!(strEnable.equals("failed"))) {
			// Any value other than yes clears the flag; an absent tag leaves it unchanged.
			if (strEnable.equals("yes"))
				m_bIsVoiceEnabled = true;
			else
				m_bIsVoiceEnabled = false;
		}

		return true;
	}

	/*******************************
	 * 在视频线程中处理连续的帧抓取操作
	 * *****************************/
	public void DrawVideo() {
		boolean bResizeWindow=false;
		// The previous image is flushed so the same path is fetched fresh each call.
		m_Video.flush();
		m_Video =  getImage(m_Url, m_VideoPath);

		MediaTracker m = new MediaTracker(this);
		try {
			m.addImage(m_Video, 0);
			// Blocks until loading ends; an interrupt abandons this frame.
			m.waitForID(0);

			int nWidth = m_Video.getWidth(null);
			int nHeight = m_Video.getHeight(null);
            // A size change requests a repaint, whose default update clears the applet area before
            // paint.
            if (nWidth!=m_cx || nHeight!=m_cy)
            {
            	bResizeWindow = true;
            	repaint();
            }
			m_cx = nWidth;
			m_cy = nHeight;

			// Sizes of -1 mean the image could not load; the error flag is set only when the size
			// changed, and drawing is skipped.
			if (m_cx < 0 || m_cy < 0)
			{
				if (bResizeWindow)
				{
					m_iVideoError = 1;
					repaint();
				}
				return;
			}
		} catch (InterruptedException e) {
			return;
		}

		// 绘制图像
		Graphics g = getGraphics();
		if (g != null) {
			// Centers the frame; a 400x300 applet and 320x240 image draw at (40, 30).
			int iSpanX = (m_AppletWidth - m_cx) / 2;
			int iSpanY = (m_AppletHeight - m_cy) / 2;
			g.drawImage(m_Video, iSpanX, iSpanY, this);
			g.dispose();
		}
		if (bResizeWindow)
	    		repaint();
	}

	/*
	 * 按帧率m_FrameRate 循环抓取图像, 并用一个每秒触发的计时器统计实际帧率。
	 * 计时器触发次数超过m_TimeOut 后置超时标志, 此后不再抓取图像。
	 */
	public void run() {

		m_FrameRateTimerCount = 0;
		FrameRateTimer frameRateTimer = new FrameRateTimer(this);
		frameRateTimer.start();

		m_TimeoutCount = 0;
		int iCntFrameRate = 0;
		int iCntInitUsers = 0;
		while (!m_VideoThreadStop) { // 循环直到停止标志被设置
			try {
				Thread.sleep(1000 / m_FrameRate);
				synchronized (this) {
					// Locked because OnFrameRateTimer reads and zeroes this counter on another
					// thread.
					m_FrameRateTimerCount++;
				}

				if (!m_bIsTimeout) // 操作超时信息
				{
					DrawVideo(); // 抓取和绘图操作
					iCntInitUsers++;
					float fVal = (float) iCntInitUsers / (float) m_FrameRate;

					// Settings are re-read after more than two seconds' worth of frames; at rate 5
					// that is every 11th frame.
					if (fVal > 2.0) {
						iCntInitUsers = 0;
						get_FrameRate_OnlineUsers();
					}
				}

				iCntFrameRate++;
				float fVal = (float) iCntFrameRate / (float) m_FrameRate;

				if (fVal > 1.0) {
					iCntFrameRate = 0;

					// 这里好像应当加上获取服务器是否已经可用的状态。
				}

			} catch (InterruptedException e) {
			}

		}
	}

	public void destroy() {
		stop();
		if (m_Video != null)
			m_Video.flush();
	}

	public void stop() {
		// The flag ends run's loop; the thread is also stopped directly.
		m_VideoThreadStop = true;
		if (m_VideoThread != null)
			m_VideoThread.stop();
	}

	public void start() {
		// 暂缺
	}

	/*********************************
	 * 每秒钟由timer来操作
	 ********************************/
	public synchronized void OnFrameRateTimer() {
		// Shifts the slots left, summing positive ones, then stores this call's count last; e.g.
		// slots ending 4, 5 with others -1 and count 6 print (4+5+6)/3 = 5.
		int iRealFrameRate = 0;
		int iCount = 0;

		// 记录最近10次的帧率
		for (int i = 0; i < 10 - 1; i++) {
			m_FrameRateArray[i] = m_FrameRateArray[i + 1];
			if (m_FrameRateArray[i] > 0) {
				iRealFrameRate += m_FrameRateArray[i];
				iCount++;
			}
		}
		m_FrameRateArray[10 - 1] = m_FrameRateTimerCount;

		iRealFrameRate += m_FrameRateTimerCount;
		iCount++;
        System.out.println(" lfFrameRate =  "+(double)iRealFrameRate/(double)iCount);
		m_FrameRateTimerCount = 0;

		// 检查是否超时。检查（m_TimeOut）次数
		m_TimeoutCount++;
		// Only fetching stops after the timeout; the loop keeps sleeping and counting.
		if (m_TimeoutCount > m_TimeOut) {
			m_TimeoutCount = 0;
			m_bIsTimeout = true;
		}
	}

}
