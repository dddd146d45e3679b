/*
 * Fills a texture from a bitmap, or clears it, and then releases one permit on its renderer's
 * frameReady semaphore so a waiting thread can go on.
 */
package app.vire;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.gartalin.engine.VireJNI;

final class TextureUploader implements java.lang.Runnable
{
	private GlTexture texture;
	private Bitmap bitmap;
	TextureUploader(GlTexture tex, Bitmap bmp)
	{
		texture = tex;
		bitmap = bmp;
	}
	public final void run()
	{
		// With no bitmap the texture's framebuffer is cleared to transparent, finished, reported
		// as updated, and framebuffer 0 is bound again.
		if (bitmap == null)
		{
			VireJNI.bindToTarget(texture.textureId);
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glFinish();
			VireJNI.textureUpdated(texture.textureId);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
		else
		{
			VireJNI.uploadBitmapToTexture(texture.textureId, bitmap);
			VireJNI.textureUpdated(texture.textureId);
		}
		// Released on both paths, so each run gives exactly one permit.
		texture.renderer.frameReady.release();
	}
}
