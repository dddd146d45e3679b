/*
 * Deletes the texture natively, removes it from ViewRenderer's registry by id, and only then
 * zeroes the id, which both earlier steps still use.
 */
package app.vire;

import com.gartalin.engine.VireJNI;

final class TextureDeleter implements java.lang.Runnable
{
	private GlTexture texture;
	TextureDeleter(GlTexture tex)
	{
		texture = tex;
	}
	public final void run()
	{
        VireJNI.deleteTexture(texture.textureId);
        ViewRenderer.textures.remove(texture.textureId);
        texture.textureId = 0;
	}
}
