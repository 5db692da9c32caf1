/*
 * Wraps an OkHttp RequestBody and reports each chunk written to the network sink to a Listener, as
 * bytes written so far against the total length. writeTo places a ForwardingSink between the
 * wrapped body and the real sink, so every write goes through progress. progress adds to the
 * running count and reads the length on first use. attach builds such a wrapper that drives a
 * horizontal 0–100 ProgressDialog, posting updates through a Handler.
 */
package com.selreto.util;

import android.app.ProgressDialog;
import android.os.Handler;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody
{

	private final RequestBody requestBody;
	private final Listener listener;
	/**
	 * Starts at -1, meaning the length has not been read yet; progress fills it in from the
	 * wrapped body on the first write.
	 */
	private long contentLength;
	/**
	 * Running byte count, not reset between writeTo calls.
	 */
	private long written;

	public ProgressRequestBody(RequestBody requestBody, Listener listener)
	{
		this.requestBody = requestBody;
		this.listener = listener;
		this.contentLength = -1;
		this.written = 0;
	}

	@Override
	public long contentLength() throws IOException
	{
		return requestBody.contentLength();
	}

	@Override
	public MediaType contentType()
	{
		return requestBody.contentType();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException
	{
		// Okio.buffer batches the wrapped body's writes, so progress fires once per segment pushed
		// to the forwarding sink, not once per write call.
		BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink)
		{
			@Override
			public void write(Buffer source, long byteCount) throws IOException
			{
				super.write(source, byteCount);
				progress(byteCount);
			}
		});

		requestBody.writeTo(progressSink);
		// Without this flush, bytes still held in progressSink's buffer would neither reach sink
		// nor be counted.
		progressSink.flush();
	}

	private void progress(long byteCount) throws IOException
	{
		written += byteCount;
		if (contentLength == -1)
		{
			contentLength = contentLength();
		}
		listener.onProgress(written, contentLength);
	}

	public interface Listener
	{

		void onProgress(long written, long total);

	}

	public static ProgressRequestBody attach(RequestBody requestBody, final ProgressDialog progressDialog)
	{
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);

		// new Handler() binds to the calling thread's Looper, so attach must run on a Looper
		// thread, and dialog updates are posted there.
		final Handler handler = new Handler();
		ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.Listener()
		{

			private int progress = 0;

			@Override
			public void onProgress(long written, long total)
			{
				if (total > 0)
				{
					// Float math avoids overflow in written * 100. For example, 512 of 2048 bytes
					// gives 25. The total > 0 check skips unknown (-1) and zero lengths.
					final int newProgress = (int)((float)written * 100 / (float)total);

					// Posts only when the whole percent changes, so small writes do not flood the
					// handler.
					if (newProgress != progress)
					{
						progress = newProgress;

						// Keep everything on UI thread
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								progressDialog.setProgress(newProgress);
							}

						});
					}
				}
			}

		});

		return progressRequestBody;
	}

}
