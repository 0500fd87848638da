/*
 * Sends a rating and comment in the background. send creates a RealtimeTaskExecutor on first use
 * and submits a SendFeedbackTask to it. That task creates a ClubServiceProxy on the shared outer
 * instance the first time it runs, then passes the feedback to setReview.
 */
package com.lannedor.market.util;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.communication.ClubServiceProxy;

public class FeedbackUtil
{
	RealtimeTaskExecutor taskExecutor; 
	public static FeedbackUtil Instance = new FeedbackUtil();
	public FeedbackUtil () {
		
	}
	
	public void send (float rating, String text)
	{
		if (this.taskExecutor == null)
		{
			this.taskExecutor = new RealtimeTaskExecutor("FeedbackSender", 1, 3);
		}
		this.taskExecutor.execute( new SendFeedbackTask( rating, text ) );
	}
	
	ClubServiceProxy proxy;
	
	class SendFeedbackTask extends Task
	{
		float rate;
		String comment;
		
		public SendFeedbackTask(float rating, String comment)
		{
			this.rate = rating;
			this.comment = comment;
		}
		
		@Override
		public void onExecute() 
		{
			if (FeedbackUtil.this.proxy == null)
				FeedbackUtil.this.proxy = ClubServiceProxy.newInstance();
			
			// The rating is truncated to int, so 4.7 is sent as 4; the first argument is always
			// 0L.
			FeedbackUtil.this.proxy.setReview(0L, comment, (int)rate, CandoApplication.VERSION_CODE);
		}
	}
}
