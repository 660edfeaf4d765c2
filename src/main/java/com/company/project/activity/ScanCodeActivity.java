/*
 * Gets a photo from the camera or the gallery, samples it down and hands it to ZXing to read a
 * barcode or QR code. onClick starts either request, and onActivityResult picks the picture's URI.
 * loadBitmap then decodes the picture at reduced size, and decode tries two binarizers on its
 * pixels. A result finishes the screen with the decoded text. A miss shows the photo and a toast
 * and keeps the screen open for another try.
 */
package com.company.project.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.utils.FileUtils;
import com.company.project.view.NToast;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码：从拍摄或相册选取的照片中读取条码/二维码（ZXing）。
 * 传入 "type"：1 = IMEI，返回 resultCode RESULT_SCAN_CODE_IMEI；2 = S/N，返回 RESULT_SCAN_CODE_SN；
 * 识别出的内容放在 extra "value" 中。
 */
public class ScanCodeActivity extends BaseActivity implements View.OnClickListener {
    private static final int TAKE_PHOTO = 1;
    private static final int SELECT_PHOTO = 2;
    /** Longest side the picture is sampled down to before decoding. */
    private static final int MAX_SIDE = 1600;

    /**
     * Comes from the "type" extra and defaults to 1. Only 2 is treated as S/N; every other value
     * is treated as IMEI.
     */
    private int type;
    /**
     * The file URI handed to the camera. The camera result is read from here, because the capture
     * intent writes to this file rather than returning the picture in its data.
     */
    private Uri photoUri;
    private ImageView imgPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        type = getIntent().getIntExtra("type", 1);
        setTitle(type == 2 ? "扫描S/N码" : "扫描IMEI");
        TextView textTip = findViewById(R.id.text_scan_tip);
        textTip.setText(type == 2 ? "请拍摄或选取设备S/N码的条码/二维码照片" : "请拍摄或选取设备IMEI的条码/二维码照片");
        imgPicture = findViewById(R.id.img_scan_picture);
        findViewById(R.id.btn_take_photo).setOnClickListener(this);
        findViewById(R.id.btn_select_photo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_take_photo) {
            File file = new File(FileUtils.getCacheDirectory(this, "scan_img"), "scan.jpg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoUri = FileProvider.getUriForFile(getApplicationContext(), "com.company.project.fileprovider", file);
            } else {
                photoUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Lets the camera app write through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO);
        } else if (v.getId() == R.id.btn_select_photo) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, SELECT_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker does nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri = requestCode == TAKE_PHOTO ? photoUri : (data == null ? null : data.getData());
        if (uri == null) {
            return;
        }
        Bitmap bitmap = loadBitmap(uri);
        String value = bitmap == null ? null : decode(bitmap);
        // A failed load and a failed decode both end here; the photo is shown only when it could
        // be loaded.
        if (value == null) {
            if (bitmap != null) {
                imgPicture.setImageBitmap(bitmap);
            }
            NToast.shortToast(this, "未识别到条码，请对准条码重新拍摄");
            return;
        }
        Intent result = new Intent();
        result.putExtra("value", value);
        // Type 2 returns RESULT_SCAN_CODE_SN; any other type returns RESULT_SCAN_CODE_IMEI.
        setResult(type == 2 ? CommConstants.RESULT_SCAN_CODE_SN : CommConstants.RESULT_SCAN_CODE_IMEI, result);
        finish();
    }

    /**
     * Reads the picture, sampled down so its longer side is at most MAX_SIDE pixels.
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size, without any pixels. The stream is opened twice
            // because the first read uses it up.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // inSampleSize doubles until the longer side fits. A 4000x3000 photo gives 4000, then
            // 2000, then 1000, so the size ends at 4 and the bitmap at 1000x750. If the size
            // couldn't be read, it stays 1.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text of the first barcode or QR code found in the bitmap, or null when there is none.
     */
    public static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, so a 1600x1200 bitmap takes 1,920,000 ints, about 7.7 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        // Both binarizers share the one luminance source; the global histogram one is tried only
        // when the hybrid one finds nothing.
        BinaryBitmap[] attempts = {new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source))};
        for (BinaryBitmap binaryBitmap : attempts) {
            try {
                Result result = reader.decodeWithState(binaryBitmap);
                return result.getText();
            } catch (NotFoundException e) {
                // Clears the reader's state before the next attempt.
                reader.reset();
            }
        }
        return null;
    }
}
