/*
 * Binds a list of ImgInfo tiles for picking pictures. An item flagged as add shows the add icon
 * and reports taps on img_up; any other item shows its picture with a delete button, and taps on
 * that button are reported instead. A picture comes from its URL through ImageLoader, otherwise
 * from a bitmap already cached on the item. Failing both, it comes from the local file, which is
 * decoded on a background thread at a sample size fitted to the view and then cached on the item.
 * getUploadImgs returns the local paths of every non-add tile in list order.
 */
package com.company.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.ImgInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加多张图片
 */
public class AddImageAdapter extends BaseQuickAdapter<ImgInfo, BaseViewHolder> {
    private Context mContext;


    public AddImageAdapter(Context mContext) {
        super(R.layout.item_add_image);
        this.mContext = mContext;
    }

    @Override
    protected void convert(BaseViewHolder helper, ImgInfo item) {
        try {

            final ImageView img_up = (ImageView) helper.getView(R.id.img_up);
            // The view is tagged with the item it is bound to, so that the background decode can
            // tell whether the row still shows that item when it finishes.
            img_up.setTag(R.id.img_up, item);
            if (item.isAdd()) {
                img_up.setImageResource(R.mipmap.i_add_pic);

                helper.setGone(R.id.img_delete, false);
                helper.addOnClickListener(R.id.img_up);
            } else {
                helper.addOnClickListener(R.id.img_delete);
                helper.setGone(R.id.img_delete, true);
                if (!TextUtils.isEmpty(item.getImgUrl())) {
                    ImageLoader.getInstance().displayImage(item.getImgUrl(), img_up);
                } else {
                    if (item.getBitmap() == null) {

                        // With no URL, no cached bitmap and no path, the view is left as it was.
                        if (!TextUtils.isEmpty(item.getLocalPath())) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The decode runs on this thread; only showing the bitmap is
                                    // posted to the main looper. The view may not be laid out yet
                                    // (width and height 0), so its size from the layout is asked for.
                                    final Bitmap bitmap = getFitSampleBitmap(item.getLocalPath(), img_up.getLayoutParams().width, img_up.getLayoutParams().height);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                // The bitmap is cached on the item even if the row
                                                // has moved on, so the next bind of that item shows
                                                // it directly without decoding again.
                                                item.setBitmap(bitmap);
                                                // The row may have been rebound to another item meanwhile.
                                                if (img_up.getTag(R.id.img_up) == item) {
                                                    img_up.setImageBitmap(bitmap);
                                                }

                                            } catch (Exception e) {
                                                Log.e("获取本地图片异常", e.getMessage());
                                            }

                                        }
                                    });


                                }
                            }).start();


                        }

                    } else {
                        img_up.setImageBitmap(item.getBitmap());
                    }

                }
                setImgOnclickListener(img_up, helper.getAdapterPosition(), getData());
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setImgOnclickListener(final ImageView imgView, final int position, final List<ImgInfo> imgList) {
    }

    /**
     * Decodes in two passes: the first reads only the image size into options, the second decodes
     * with the chosen sample size. Layout sizes such as MATCH_PARENT or WRAP_CONTENT are negative,
     * so they too leave the sample size at 1.
     */
    public static Bitmap getFitSampleBitmap(String path, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = getFitInSampleSize(width, height, options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }


    /**
     * Takes the smaller of the two rounded ratios, so neither side ends up below the requested
     * size by more than rounding. Example: 4000x3000 into 1000x1000 gives min(4, 3) = 3. A request
     * size of 0 (view not laid out yet) asks for no particular size, so the sample size stays 1.
     */
    public static int getFitInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (options.outWidth > reqWidth || options.outHeight > reqHeight)) {
            inSampleSize = Math.min(Math.round((float) options.outWidth / reqWidth), Math.round((float) options.outHeight / reqHeight));
        }
        return inSampleSize;
    }

    /**
     * 获取需要上传的图片
     */
    public List<String> getUploadImgs() {
        // The result has one entry per non-add item and is empty when there is no data or only the
        // add tile.
        List<String> paths = new ArrayList<>();
        List<ImgInfo> imgInfoList = getData();

        if (imgInfoList != null && imgInfoList.size() > 0) {
            for (ImgInfo imgInfo : imgInfoList) {
                if (!imgInfo.isAdd()) {
                    paths.add(imgInfo.getLocalPath());
                }
            }
        }

        return paths;
    }
}
