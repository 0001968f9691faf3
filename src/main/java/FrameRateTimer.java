/********************************
* 帧率计时器: 视频线程运行期间(m_VideoThreadStop为false)每秒调用一次
* DispVideo.OnFrameRateTimer(), 停止标志被设置后结束。
*/
class FrameRateTimer extends Thread
{
	private DispVideo m_AppletRef;

	public FrameRateTimer(DispVideo applet)
	{
		m_AppletRef = applet;
	}

	public void run()
	{
		while (!m_AppletRef.m_VideoThreadStop)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
			// The flag is checked again after the sleep, so a stop set during the one-second wait
			// skips the last callback.
			if (!m_AppletRef.m_VideoThreadStop)
				m_AppletRef.OnFrameRateTimer();
		}
	}
}
