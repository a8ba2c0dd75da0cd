/*
 * Builds Fresco controllers that load an image URL into a SimpleDraweeView and report the outcome
 * through two callbacks. The view's scale type is set on its hierarchy before the controller is
 * built. The view's current controller is passed as the old one, so Fresco can reuse it. Only the
 * final image or a failure triggers a callback: the loaded callback gets true with the URL, and
 * the failed callback gets false with the URL and the error text.
 */
package com.allefen.util;

import android.graphics.drawable.Animatable;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/** Image loading for the app's Fresco views. */
public final class DeviceManager
{
    private DeviceManager()
    {
    }

    /**
     * A controller that loads the URL into the view, scaled as the scale type says; when the image
     * is set, loaded is told (true, url), and when it fails, failed is told (false, url).
     */
    public static DraweeController buildController( SimpleDraweeView view, final String url, ImageView.ScaleType scaleType,
                                                    final TaskRunner.ResultCallback loaded, final TaskRunner.ResultCallback failed )
    {
        // Only CENTER_CROP and CENTER_INSIDE have direct matches; every other ImageView scale
        // type, FIT_XY for example, falls back to FIT_CENTER.
        view.getHierarchy().setActualImageScaleType( scaleType == ImageView.ScaleType.CENTER_CROP ? ScalingUtils.ScaleType.CENTER_CROP
                : scaleType == ImageView.ScaleType.CENTER_INSIDE ? ScalingUtils.ScaleType.CENTER_INSIDE : ScalingUtils.ScaleType.FIT_CENTER );
        return Fresco.newDraweeControllerBuilder().setUri( url ).setOldController( view.getController() )
                .setControllerListener( new BaseControllerListener<ImageInfo>()
                {
                    @Override
                    public void onFinalImageSet( String id, ImageInfo imageInfo, Animatable animatable )
                    {
                        loaded.execute( true, url, null );
                    }

                    @Override
                    public void onFailure( String id, Throwable throwable )
                    {
                        // String.valueOf turns a null throwable into the text "null" instead of
                        // throwing.
                        failed.execute( false, url, String.valueOf( throwable ) );
                    }
                } ).build();
    }
}
