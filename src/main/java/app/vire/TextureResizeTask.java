/*
 * Runnable that gives a texture the requested size. It resizes the native object, or creates and
 * registers one when the id is still 0. It then records the new size and releases the renderer's
 * frameReady.
 */
package app.vire;

import com.gartalin.engine.VireJNI;

final class TextureResizeTask implements Runnable {

	private GlTexture texture;
	private int height;
	private int width;
	
	TextureResizeTask(GlTexture texture, int width, int height) {
		this.texture = texture;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public final void run() {
		/* Resize the texture */
		if (this.texture.textureId != 0)
		{
			VireJNI.resizeTextureObject(this.texture.textureId, this.width, this.height);
		} else {
			this.texture.textureId = VireJNI.createTextureObject(this.width, this.height);
			ViewRenderer.registerTexture(this.texture);
		}
		this.texture.width = this.width;
		this.texture.height = this.height;
		
		// The release comes last so anything waiting on frameReady proceeds only after the id and
		// size are stored.
		this.texture.renderer.frameReady.release();
	}
	
}
