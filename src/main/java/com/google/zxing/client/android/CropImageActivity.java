/*
 * Lets the user pick or receive a picture, pan and pinch-zoom it under a fixed overlay frame, and
 * decode a barcode from the part inside that frame. loadImage scales the picture to the screen
 * width and shows it. ImageTouchListener changes the ImageView matrix, and OkClickListener inverts
 * that matrix to map the overlay frame back to bitmap pixels. The crop is turned into a YUV buffer
 * on a worker thread and run through several ZXing readers and binarizers in turn. The worker
 * reports through ScanHandler: message 90000 with a Result opens ResultActivity with the parsed
 * fields, and 90001 shows a failure dialog that offers feedback by email.
 */
package com.google.zxing.client.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.obmeren.common.utils.AppUtils;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.intent.IntentUtils;

import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class CropImageActivity extends AppCompatActivity {

	private ImageView imageView;
	private Button okButton;
	private Button cancelButton;
	/**
	 * Screen-width copy of the picture as shown, and crops are cut from it in its own pixel space.
	 * It is null until loadImage succeeds, and the OK button then just finishes.
	 */
	private Bitmap bitmap;
	private Uri imageUri;
	private OverlayView overlayView;

	/**
	 * Both are overwritten from the display metrics in onCreate before loadImage first reads them.
	 */
	private float screenWidth = 1;
	private float screenHeight=-1;
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that constructs the
	 * activity. The decode worker posts its results through it.
	 */
	private Handler handler;
    /**
     * The whole shown bitmap, not the crop. It is set when OK starts a decode and travels in the
     * message bundle to the result or feedback path.
     */
    private Bitmap scannedBitmap;
	/**
	 * Rebuilt in each onResume. ScanHandler skips adding history while it is null.
	 */
	public HistoryManager historyManager;

	public CropImageActivity() {
		handler = new ScanHandler();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.decoder_image);

		overlayView = (OverlayView) findViewById(R.id.overlayView);

		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new OkClickListener(this));

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));

		imageView = (ImageView) findViewById(R.id.pic);
		// Pan and zoom change only the ImageView matrix, which OkClickListener later reads back to
		// find the crop.
		imageView.setOnTouchListener(touchListener);

		// Screen size in pixels drives the scaling and the vertical centring done in loadImage.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		Intent intent = getIntent();
		imageUri = intent.getData();

		// With no data URI the user is sent to the picker, and the image is loaded later in
		// onActivityResult under request code 8100.
		if (imageUri == null) {
			// get image
			Uri originalUri = Uri.parse("content://media/internal/images/media");
			intent = new Intent(Intent.ACTION_PICK, originalUri);
			startActivityForResult(intent, 8100);
		} else {
			loadImage(imageUri);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new HistoryManager is made on each resume, and trimHistory runs before any scan result
		// can be added.
		historyManager = new HistoryManager(this);
		historyManager.trimHistory();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a picked image from request 8100 is loaded. A cancelled pick, missing data or any
		// other request closes the activity.
		if (requestCode == 8100 && resultCode == RESULT_OK && data != null) {
			loadImage(data.getData());
		} else {
			finish();
		}
	}

	/**
	 * Closes the activity without decoding anything.
	 */
	final class CancelClickListener implements View.OnClickListener {
		final CropImageActivity activity;

		CancelClickListener(CropImageActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(View v) {
			activity.finish();
		}
	}

	private View.OnTouchListener touchListener = new ImageTouchListener(this);

	/**
	 * Tracks one gesture at a time in mode: 0 idle, 1 one-finger drag, 2 two-finger pinch. Each
	 * gesture starts from a copy of the ImageView matrix in savedMatrix and rebuilds matrix from
	 * it on every move, so moves do not pile up on each other.
	 */
	static final class ImageTouchListener implements View.OnTouchListener {
		private Matrix matrix = new Matrix();
		private Matrix savedMatrix = new Matrix();
		private int mode = 0;

		private PointF startPoint = new PointF();
		private float startDistance;
		/**
		 * Pivot of the pinch, set only when a pinch starts.
		 */
		private PointF startMidPoint;
		final CropImageActivity activity;

		ImageTouchListener(CropImageActivity activity){
			this.activity = activity;
		}

		public final boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mode = 1;
				// Starting from the current image matrix keeps earlier pans and zooms. The drag
				// offset is measured from startPoint.
				savedMatrix.set(activity.imageView.getImageMatrix());
				startPoint.set(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				startDistance = spacing(event);
				// The pinch starts, with its baseline and midpoint, only when the fingers are more
				// than 10 px apart.
				if (startDistance > 10f) {
					mode = 2;
					startMidPoint = midPoint(event);
					savedMatrix.set(activity.imageView.getImageMatrix());
				}
				break;
			// Lifting any finger ends the gesture. The finger that stays down does not resume a
			// drag until a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				mode = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1) {
					// Drag applies the whole offset since the first touch to the saved matrix: a
					// finger moved from (100,200) to (130,180) shifts the image by (30,-20).
					float dx = event.getX() - startPoint.x;
					float dy = event.getY() - startPoint.y;
					matrix.set(savedMatrix);
					matrix.postTranslate(dx, dy);
				} else if (mode == 2) {
					float newDistance = spacing(event);
					// Zoom scales about the pinch midpoint by the ratio of current to starting
					// spacing. Fingers 200 px apart that spread to 300 px give 1.5. Below 10 px
					// the last applied scale stays.
					if (newDistance > 10f) {
						float scale = newDistance / startDistance;
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, startMidPoint.x,	startMidPoint.y);
					}
				}
				activity.imageView.setImageMatrix(matrix);
				break;
			}
			// Returning true keeps the ImageView receiving the rest of each gesture after
			// ACTION_DOWN.
			return true;
		}
	}

    /**
     * Maps the overlay frame from view coordinates back to bitmap pixels, cuts that crop and
     * decodes it on a new thread. An empty or off-image crop, or no bitmap at all, closes the
     * activity.
     */
    final class OkClickListener implements View.OnClickListener {
        final CropImageActivity activity;

        OkClickListener(CropImageActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            if (activity.bitmap != null) {
                Matrix matrix = activity.imageView.getImageMatrix();
                Matrix inverse = new Matrix();
                // The inverse takes view points to bitmap points. With scale 2 and a shift of
                // (0,100), a frame (100,300)-(500,700) maps to (50,100)-(250,300).
                matrix.invert(inverse);

                RectF rect = new RectF(overlayView.getFrame());
                inverse.mapRect(rect);

                // Clamped so createBitmap gets a rectangle inside the bitmap. A frame hanging off
                // the left or top starts at 0, and one past the right or bottom is cut at the
                // edge. Float edges are truncated to whole pixels.
                int x = Math.max((int) rect.left, 0);
                int y = Math.max((int) rect.top, 0);
                int width = Math.min((int) rect.right, bitmap.getWidth()) - x;
                int height = Math.min((int) rect.bottom, bitmap.getHeight()) - y;

                // A zero or negative size means the frame does not cover the image.
                if (width > 0 && height > 0) {
                    final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                    scannedBitmap = bitmap;
                    // Decoding runs off the main thread, and its result comes back only through
                    // handler.
                    Thread worker = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                Result rawResult = null;
                                if (croppedBitmap != null) {
                                    // Convert to YUV420 and keep a rotated and a color-inverted copy
                                    int cropWidth = croppedBitmap.getWidth();
                                    int cropHeight = croppedBitmap.getHeight();
                                    // Rounding up to even leaves room for the luma plane plus one
                                    // V/U pair per 2x2 block in w*h*3/2 bytes. A 5x3 crop gives
                                    // w=6, h=4 and 36 bytes: a 24-byte luma plane (15 pixels, the
                                    // padding left 0), then 6 pairs (12 bytes) ending at index 35.
                                    int w = (cropWidth % 2 == 0 ? cropWidth : cropWidth + 1);  // width rounded up to an even size
                                    int h = (cropHeight % 2 == 0 ? cropHeight : cropHeight + 1);  // height rounded up to an even size
                                    int requiredLength = w * h * 3 / 2;
                                    byte[] data = new byte[requiredLength];
                                    byte[] data_turned = new byte[requiredLength];    // data rotated by 90 degrees
                                    byte[] data_turned_inverse = new byte[requiredLength];    // data with inverted bits
                                    // One ARGB int per crop pixel, row by row, read before the
                                    // crop is recycled.
                                    int[] pixels = new int[cropWidth * cropHeight];
                                    croppedBitmap.getPixels(pixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);

                                    // i walks pixels in the same row-major order. Here x counts
                                    // rows and y counts columns.
                                    int i = 0;
                                    int u_index = w * h;	// chroma samples follow the luma plane
                                    for (int x = 0; x<cropHeight; x++) { // for each row

                                        for (int y = 0; y< cropWidth; y++) { // for each column

                                            // Alpha is dropped, and only the RGB channels feed the
                                            // conversion.
                                            int R = (pixels[i] & 0xff0000) >> 16;
                                            int G = (pixels[i] & 0xff00) >> 8;
                                            int B = (pixels[i] & 0xff);
                                            i++;

                                            // Integer BT.601 conversion with rounding. Black gives
                                            // luma 16, and white gives (220*255+128)>>8 = 219,
                                            // plus 16 = 235. Any gray gives U = V = 128.
                                            int pixluma = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                                            int pixu = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                                            int pixv = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                                            // clamp to the range 0-255
                                            pixluma = Math.max(0, Math.min(pixluma, 255));

                                            pixv = Math.max(0, Math.min(pixv, 255));

                                            pixu = Math.max(0, Math.min(pixu, 255));
                                            data[x * w + y] = (byte) pixluma; // set Y, rows w bytes apart

                                            if (x % 2 == 0 && y % 2 == 0) {	// one V/U pair for every 2x2 block

                                                // V goes before U in each pair, the NV21 order.
                                                data[u_index++] = (byte) pixv;

                                                data[u_index++] = (byte) pixu;

                                            }
                                        }

                                    }
                                    // Recycling must stay after getPixels. The cropped bitmap
                                    // cannot be read afterwards. A crop of the whole picture is
                                    // the picture itself, which stays shown and handed on.
                                    if (croppedBitmap != bitmap) {
                                        croppedBitmap.recycle();
                                    }

                                    // rotate by 90 degrees
                                    for (int y = 0; y < h; y++) {
                                        // The rotated plane is h wide and w high. The sample at
                                        // column x, row y lands at row x, column h-1-y, a
                                        // clockwise quarter turn. For w=4 and h=2, (0,0) goes to
                                        // index 1 and (3,1) goes to index 6. Only the luma plane
                                        // is moved, and the chroma bytes stay 0.
                                        for (int x = 0; x < w; x++)
                                            data_turned[x * h + h - y - 1] = data[x + y * w];
                                    }

                                    // inverted copy
                                    for (int inv = 0; inv < w * h; inv++) {
                                        data_turned_inverse[inv] = data[inv];
                                        // Only the luma plane is copied and inverted. The compound
                                        // XOR narrows back to a byte, so each value v becomes 255
                                        // minus v, for example 16 becomes 239.
                                        data_turned_inverse[inv] ^= 0xffffff;
                                    }

                                    // try QR on the rotated data first, then all formats on the original and the inverted data
                                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                                            data_turned, h, w, 0, 0, h, w, false);

                                    // The rotated buffer is read with width h and height w to
                                    // match its layout. decodeQr and decodeQrAlt each also try
                                    // DataMatrix before giving up.
                                    rawResult = decodeQr(source);
                                    if (rawResult == null) {
                                        rawResult = decodeQrAlt(source);
                                    }
                                    if (rawResult == null) {
                                        // Falls back to the unrotated picture with all formats,
                                        // first with the hybrid binarizer and then with the
                                        // global-histogram binarizer.
                                        source = new PlanarYUVLuminanceSource(
                                                data, w, h, 0, 0, w, h, false);

                                        rawResult = decodeAllFormats(source);
                                        if (rawResult == null) {
                                            rawResult = decodeAllFormatsAlt(source);
                                        }

                                    }
                                    // Last try: the inverted buffer, hybrid binarizer only.
                                    // Inversion makes a light code on a dark ground read as dark
                                    // on light.
                                    if (rawResult == null){
                                        source = new PlanarYUVLuminanceSource(
                                                data_turned_inverse, w, h, 0, 0, w, h, false);

                                        rawResult = decodeAllFormats(source);
                                    }
                                }

                                // A miss posts 90001 with no Result. The bundle still carries the
                                // whole picture so the failure dialog can attach it.
                                if (rawResult == null) {
                                    Message message = handler.obtainMessage();
                                    message.what = 90001;
                                    message.obj = null;
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("bitmap", scannedBitmap);
                                    message.setData(bundle);
                                    handler.sendMessage(message);
                                } else {
                                    // A hit posts 90000 with the Result as obj.
                                    if (handler != null) {
                                        Message message = Message.obtain(handler,
                                                90000, rawResult);
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("bitmap", scannedBitmap);
                                        message.setData(bundle);
                                        handler.sendMessage(message);
                                    }
                                }
                            } catch (Exception e) {
                                // An exception that no decode method catches, such as a checksum
                                // or format failure in MultiFormatReader, ends the worker without
                                // posting. Neither message then reaches ScanHandler.
                                e.printStackTrace();
                            }
                        }
                    });

                    worker.start();
                } else {
                    activity.finish();
                }
            } else {
                activity.finish();
            }
        }
    }

	/**
	 * Decodes with the union of six DecodeFormatManager sets and TRY_HARDER on a HybridBinarizer-wrapped
	 * source. Returns null on NotFoundException. Other exceptions reach the caller.
	 */
	private static Result decodeAllFormats(PlanarYUVLuminanceSource source) {
		// A new hint map and reader are built on every call.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(					DecodeHintType.class);
		Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
		
		// The EnumSet drops any format listed in more than one set.
		decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.INDUSTRIAL_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.PRODUCT_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.AZTEC_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.PDF417_FORMATS);
		
		hints.put(DecodeHintType.POSSIBLE_FORMATS,
				decodeFormats);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				source));
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		
		Result rawResult = null;
		try {
			// decodeWithState keeps the hints set above, where a plain decode call would replace
			// them.
			rawResult = reader.decodeWithState(binaryBitmap);
		} catch (NotFoundException e) {
			reader.reset();
		}

		return rawResult;

	}

	/**
	 * Same as decodeAllFormats except that the source is wrapped in GlobalHistogramBinarizer instead of HybridBinarizer.
	 */
	private static Result decodeAllFormatsAlt(PlanarYUVLuminanceSource source) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(					DecodeHintType.class);
		Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
		
		decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.INDUSTRIAL_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.PRODUCT_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.AZTEC_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.PDF417_FORMATS);
		
		hints.put(DecodeHintType.POSSIBLE_FORMATS,
				decodeFormats);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		
		// Global histogram thresholding picks black points from a histogram instead of from local
		// blocks, so this pass sees a different black-and-white image than decodeAllFormats.
		BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(
				source));
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		
		Result rawResult = null;
		try {
			// Exceptions other than NotFoundException reach the caller.
			rawResult = reader.decodeWithState(binaryBitmap);
		} catch (NotFoundException e) {
			reader.reset();
		}
		return rawResult;

	}
	
	/**
	 * Same as decodeQr except that the source is wrapped in GlobalHistogramBinarizer instead of HybridBinarizer.
	 */
	private static Result decodeQrAlt(PlanarYUVLuminanceSource source){
		Result rawResult = null;
		// The DataMatrix fallback below reads this same BinaryBitmap, so both readers see the
		// global-histogram threshold.
		BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(
				source));

		try {
			QRCodeReader qrcodeReader = new QRCodeReader();
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
                    DecodeHintType.class);
			hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
			rawResult = qrcodeReader.decode(binaryBitmap, hints);
			

		} catch (Exception e1) {

			try {
				// Any exception from the QR reader, not only not-found, leads here. A failure here
				// is swallowed, and rawResult stays null.
				rawResult = new DataMatrixReader().decode(binaryBitmap, null);

			} catch (Exception e2) {

			}

		}

		return rawResult;

	}
	
	
	/**
	 * Tries the QRCodeReader with QR and TRY_HARDER hints. If it throws, it retries once with
	 * DataMatrixReader and null hints. Returns null when both throw.
	 */
	private static Result decodeQr(PlanarYUVLuminanceSource source){
		Result rawResult = null;
		// One hybrid-binarized bitmap serves both readers.
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				source));

		try {
			QRCodeReader qrcodeReader = new QRCodeReader();
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
                    DecodeHintType.class);
			hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
			rawResult = qrcodeReader.decode(binaryBitmap, hints);
			

		} catch (Exception e1) {

			try {
				// DataMatrix runs with null hints, so without TRY_HARDER or a character set.
				rawResult = new DataMatrixReader().decode(binaryBitmap, null);

			} catch (Exception e2) {

			}

		}

		return rawResult;

	}

	/**
	 * Reads the orientation column from the content provider, decodes the stream, turns and scales
	 * it to the screen width, and shows it shifted to the vertical centre. bitmap is cleared
	 * first, so a failed load leaves nothing to crop.
	 */
	private void loadImage(Uri imageUri) {
		bitmap = null;
		if (imageUri != null) {
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(imageUri, null, null, null, null);
			String stringOrientation = null;
			if (cursor != null) {
				cursor.moveToFirst();
				// A provider without an orientation column leaves stringOrientation null, and the
				// picture is shown unturned.
				int orientationColumnIndex = cursor.getColumnIndex("orientation");
				if (orientationColumnIndex != -1) {
					try {
						stringOrientation = cursor.getString(orientationColumnIndex);
					} catch (Exception e) {
						//in case cursor return error
					}
				}
				cursor.close();
			}

			// Clearing the matrix first drops any earlier pan or zoom, so the centring shift below
			// starts from identity.
			imageView.setImageMatrix(new Matrix());
			try {
				// Any failure here, including out-of-memory or an unparsable orientation, is
				// swallowed below. bitmap then stays null, since only the scaled copy that is shown
				// is kept.
				Bitmap decoded;
				// try-with-resources closes the stream even when decoding fails.
				try (InputStream in = cr.openInputStream(imageUri)) {
					decoded = BitmapFactory.decodeStream(in);
				}
                // decodeStream returns null for data it cannot decode. The NullPointerException
                // here is then caught like any other failure.
                int inWidth = decoded.getWidth();
                int inHeight = decoded.getHeight();
                int orientationInDegrees = 0;
                if (stringOrientation != null && !"".equals(stringOrientation)) {
                    // The column holds degrees as text. A null or empty string counts as 0.
                    orientationInDegrees = Integer.parseInt(stringOrientation);
                }
                // Fits the image to the screen width. When turned by 90 or 270 degrees, the
                // original height becomes the width. A 4000x3000 image at 90 degrees on a 1080 px
                // screen scales by 0.36 to 1080x1440.
                float scale = screenWidth/((float) inWidth);
                Matrix matrix = new Matrix();
                if (orientationInDegrees != 0) {
                    matrix.postRotate(orientationInDegrees);
                    if (orientationInDegrees % 180 != 0) {
                        scale = screenWidth/((float) inHeight);
                    }
                }

                matrix.postScale(scale, scale);
                // createBitmap applies the turn and the scale in one pass, with filtering.
                bitmap = Bitmap.createBitmap(decoded, 0, 0, inWidth, inHeight, matrix, true);
				imageView.setImageBitmap(bitmap);
				// Centres vertically. A 1440 px tall picture on a 1920 px screen is shifted down
				// 240 px, and a taller picture gets a negative shift.
				float diffHeight = screenHeight - bitmap.getHeight();
				Matrix transMatrix = imageView.getImageMatrix();
				transMatrix.postTranslate(0, diffHeight/2f);
				imageView.setImageMatrix(transMatrix);
							}
			catch (Throwable ignored) {}
		}
	}

	/**
	 * Distance between the first two pointers, used only while two are down. Pointers at (0,0) and
	 * (30,40) give 50.
	 */
	public static float spacing(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Halfway point of the first two pointers, the pivot for pinch zoom.
	 */
	public static PointF midPoint(MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		return new PointF(x, y);
	}

	/**
	 * Runs on the thread that owns handler and turns decode messages into screens. 90000 opens
	 * ResultActivity and then closes this activity, and 90001 keeps it open behind a failure
	 * dialog.
	 */
	final class ScanHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {

			switch (msg.what) {
				case 90000:
					Result result = (Result) msg.obj;
					Bitmap barcode = (Bitmap) msg.getData().getParcelable("bitmap");
					// finish below runs for every 90000 message, with or without a Result.
					if (result != null) {
						EventLogger.logEvent(CropImageActivity.this, "scan_success_photo");
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CropImageActivity.this);
						// Counts successful scans of the day.
						AppUtils.countToday(prefs, "pref_statistics_scan");
						ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(CropImageActivity.this, result);
						//history
						if (historyManager != null && barcode != null) {
							historyManager.addHistoryItem(result, resultHandler, barcode);
						}

						Intent intent = new Intent(CropImageActivity.this, ResultActivity.class);
						Uri uri = null;
						if (barcode != null) {
							// The picture is saved to the cache and passed as a URI. The URI stays
							// null without a bitmap.
							uri = IntentUtils.saveBitmapToCache(CropImageActivity.this, barcode);
						}
						intent.putExtra("Bitmap", uri);
						// These extras apply to every result, and the ones below depend on the
						// ParsedResult subtype.
						intent.putExtra("BarcodeFormat", result.getBarcodeFormat().toString());
						intent.putExtra("Type", resultHandler.parsedResult.getType().toString());
						intent.putExtra("Timestamp", result.getTimestamp());
						intent.putExtra("DisplayContents", resultHandler.getDisplayContents().toString());

						ParsedResult parsedResult = resultHandler.parsedResult;
						if (parsedResult instanceof SMSParsedResult) {
							intent.putExtra("phoneNumbers", ((SMSParsedResult) parsedResult).getNumbers());
							intent.putExtra("smsBody", ((SMSParsedResult) parsedResult).getBody());
						} else if (parsedResult instanceof AddressBookParsedResult) {
							intent.putExtra("phoneNumbers", ((AddressBookParsedResult) parsedResult).getPhoneNumbers());
							intent.putExtra("Emails", ((AddressBookParsedResult) parsedResult).getEmails());
							intent.putExtra("AddressBookNames", ((AddressBookParsedResult) parsedResult).getNames());
							intent.putExtra("AddressBookNickNames", ((AddressBookParsedResult) parsedResult).getNicknames());
							intent.putExtra("AddressBookPronunciation", ((AddressBookParsedResult) parsedResult).getPronunciation());
							intent.putExtra("AddressBookPhoneTypes", ((AddressBookParsedResult) parsedResult).getPhoneTypes());
							intent.putExtra("AddressBookEmailTypes", ((AddressBookParsedResult) parsedResult).getEmailTypes());
							intent.putExtra("AddressBookNote", ((AddressBookParsedResult) parsedResult).getNote());
							intent.putExtra("AddressBookInstantMessenger", ((AddressBookParsedResult) parsedResult).getInstantMessenger());
							String address = null;
							// Only the first address and its type are passed. Each is null when
							// there are none.
							if (((AddressBookParsedResult)parsedResult).getAddresses() != null && ((AddressBookParsedResult)parsedResult).getAddresses().length > 0) {
								address = ((AddressBookParsedResult)parsedResult).getAddresses()[0];
							}

							String addressType = null;
							if (((AddressBookParsedResult)parsedResult).getAddressTypes() != null && ((AddressBookParsedResult)parsedResult).getAddressTypes().length > 0) {
								addressType = ((AddressBookParsedResult)parsedResult).getAddressTypes()[0];
							}
							intent.putExtra("AddressBookAddress", address);
							intent.putExtra("AddressBookAddressType", addressType);
							intent.putExtra("AddressBookOrg", ((AddressBookParsedResult) parsedResult).getOrg());
							intent.putExtra("AddressBookTitle", ((AddressBookParsedResult) parsedResult).getTitle());
							intent.putExtra("AddressBookUrls", ((AddressBookParsedResult) parsedResult).getURLs());
							intent.putExtra("AddressBookBirthday", ((AddressBookParsedResult) parsedResult).getBirthday());
							intent.putExtra("AddressBookGeo", ((AddressBookParsedResult) parsedResult).getGeo());
						} else if (parsedResult instanceof TelParsedResult) {
							intent.putExtra("telUri", ((TelParsedResult) parsedResult).getTelURI());
						}


						if (parsedResult instanceof GeoParsedResult) {
							intent.putExtra("geoUri", ((GeoParsedResult) parsedResult).getGeoURI());
							intent.putExtra("latitude", ((GeoParsedResult) parsedResult).getLatitude());
							intent.putExtra("longitude", ((GeoParsedResult) parsedResult).getLongitude());
						}

						if (parsedResult instanceof EmailAddressParsedResult) {
							intent.putExtra("email_getTos", ((EmailAddressParsedResult) parsedResult).getTos());
							intent.putExtra("email_getCCs", ((EmailAddressParsedResult) parsedResult).getCCs());
							intent.putExtra("email_getBCCs", ((EmailAddressParsedResult) parsedResult).getBCCs());
							intent.putExtra("email_getSubject", ((EmailAddressParsedResult) parsedResult).getSubject()); 
							intent.putExtra("email_getBody", ((EmailAddressParsedResult) parsedResult).getBody());
						}

						if (parsedResult instanceof CalendarParsedResult) {
							intent.putExtra("calendar_description", ((CalendarParsedResult) parsedResult).getDescription());
							intent.putExtra("calendar_summary", ((CalendarParsedResult) parsedResult).getSummary());
							intent.putExtra("calendar_start_timestamp", ((CalendarParsedResult) parsedResult).getStartTimestamp());
							intent.putExtra("calendar_is_start_all_day", ((CalendarParsedResult) parsedResult).isStartAllDay());
							intent.putExtra("calendar_end_timestamp", ((CalendarParsedResult) parsedResult).getEndTimestamp());
							intent.putExtra("calendar_location", ((CalendarParsedResult) parsedResult).getLocation());
							intent.putExtra("calendar_attendees", ((CalendarParsedResult) parsedResult).getAttendees());
						}

						// Results opened from here are marked as fresh scans, not history entries.
						intent.putExtra("isFromHistory", false);
						CropImageActivity.this.startActivity(intent);
					}
					finish();
					break;
				case 90001:
					// The picture from the worker, used as the attachment. It is final so the
					// button listener can read it.
					final Bitmap bitmap = (Bitmap) msg.getData().getParcelable("bitmap");

					final CropImageActivity activity = CropImageActivity.this;
					EventLogger.logEvent(activity, "scan_fail_photo");
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					final AlertDialog dialog = builder.create();
					View view = LayoutInflater.from(activity).inflate(R.layout.alert_msg_view, null);
					TextView vText = (TextView) view.findViewById(R.id.tv_alert_msg);
					vText.setText(activity.getResources().getString(R.string.choose_pic_parse_failed_tips));
					builder.setView(view);
					// Feedback with a picture saves it to the cache and attaches it to an email
					// intent for the configured addresses, offered through a chooser. Without a
					// picture, IntentUtils.sendEmail gets the same addresses and subject.
					builder.setPositiveButton(R.string.feedback_text, new DialogInterface.OnClickListener() {

				        public final void onClick(DialogInterface dialogInterface, int which) {
				            dialog.dismiss();
							if (bitmap != null) {
								Uri uri = IntentUtils.saveBitmapToCache(activity, bitmap);
								Intent email = new Intent(Intent.ACTION_SEND);  
								email.putExtra(Intent.EXTRA_EMAIL,  activity.getResources().getStringArray(R.array.config_Email));  
								email.putExtra(Intent.EXTRA_CC, (String[])null);
								email.putExtra(Intent.EXTRA_BCC, (String[])null);  
								email.putExtra(Intent.EXTRA_TEXT, "");  
								email.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.choose_pic_parse_failed_title));  
								email.putExtra(Intent.EXTRA_STREAM, uri);
								email.setType("image/*");
								email.setType("message/rfc822");  
								activity.startActivity(Intent.createChooser(email, activity.getResources().getString(R.string.share_title)));
							} else {
								IntentUtils.sendEmail(activity,  activity.getResources().getStringArray(R.array.config_Email), null, null,
										activity.getResources().getString(R.string.choose_pic_parse_failed_title), null);
							}
				        }
				    });

					// Close only dismisses the dialog. The activity stays open, so the frame can
					// be moved and OK tapped again.
					builder.setNegativeButton(R.string.close_text, new DialogInterface.OnClickListener() {

				        public final void onClick(DialogInterface dialogInterface, int which) {
				            dialog.dismiss();
				        }
				    });

					builder.show();
					break;
			}
		}

	}

}
