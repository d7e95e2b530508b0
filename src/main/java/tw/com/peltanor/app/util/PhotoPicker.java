/*
 * Takes or picks a photo through other apps and turns the result into a scaled JPEG and a decoded
 * bitmap. A start method creates a target file under the picture path, stores it in photoPath,
 * grants read and write on its FileProvider Uri to each matching activity, and launches the intent
 * for a result. The matching handle method later scales the image into that file, reads it back,
 * passes the bytes to ImageDecoder and asks the media scanner to index it. Calls go through the
 * fragment when it is set and the activity otherwise.
 */
package tw.com.peltanor.app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tw.com.peltanor.app.storage.StoragePaths;

public class PhotoPicker {

    public Activity activity;
    private Fragment fragment;
    /**
     * Set by createImageFile and read by the handle methods, so a start method or createImageFile
     * must run first on this same instance.
     */
    public String photoPath;

    public PhotoPicker(Activity activity){ this.activity = activity; }

    private void scanFile(File file){
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(getFileUri(file));
        if(fragment != null)
            fragment.getActivity().sendBroadcast(intent);
        else
            activity.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * The authority is the package name plus ".provider", so a FileProvider must be declared with
     * that authority and cover the picture directory, or getUriForFile fails.
     */
    private Uri getFileUri(File file){
        if (fragment != null)
            return FileProvider.getUriForFile(fragment.getActivity(), fragment.getActivity().getApplicationContext().getPackageName() + ".provider", file);
        else
            return FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
    }

    private void grantUriPermissions(Intent intent, File file){
        Activity targetActivity = fragment != null ? fragment.getActivity() : activity;
        // Other apps get no access to a FileProvider Uri by default, so read and write are granted
        // to every activity that can handle the intent before it is launched.
        List<ResolveInfo> mResolveInfoList=targetActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : mResolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            targetActivity.grantUriPermission(packageName, getFileUri(file), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public File createImageFile() throws IOException {
        Logger.debug("Create File", "Create");
        // Named from the current second as JPEG_<yyyyMMdd_HHmmss>_.jpg, so two calls within the
        // same second return the same path. Only the directory is created here; the file is
        // written later by the camera or by scaleImageFile.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(StoragePaths.getPicPath());
        if (!storageDir.exists()){
            storageDir.mkdirs();
        }
        File image = new File(storageDir, imageFileName + ".jpg");
        photoPath = image.getAbsolutePath();

        return image;

    }

    public void handleTakeResult(ImageDecoder.DecodeListener decodeListener){

        Logger.debug("resultTakePhoto", photoPath);
        // new File throws NullPointerException when photoPath was never set.
        File imgFile = new  File(photoPath);
        // Rewrites the captured file in place, at most 768 on its longer side, before its bytes
        // are read, so the decoder receives the smaller JPEG.
        scaleImageFile(imgFile, null, 768, 768);
        byte[] bFile = new byte[(int) imgFile.length()];
        try{
            //convert file into byte array
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imgFile));
            buf.read(bFile, 0, bFile.length);
            buf.close();
            ImageDecoder.decode(photoPath, bFile, 768, 768, null, decodeListener);
            scanFile(imgFile);
        } catch (FileNotFoundException e) {
            Logger.debug("resultTakePhoto FileNotFoundException", e);
        }catch(IOException e){
            Logger.debug("resultTakePhoto IOException", e);
        }
    }
    public void handleCropResult(ImageDecoder.DecodeListener decodeListener){

        Logger.debug("resultCropPhoto", photoPath);
        File imgFile = new  File(photoPath);
        // Same flow as handleTakeResult, applied to the file at photoPath.
        scaleImageFile(imgFile, null, 768, 768);


        byte[] bFile = new byte[(int) imgFile.length()];
        try{
            //convert file into byte array
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imgFile));
            buf.read(bFile, 0, bFile.length);
            buf.close();
            ImageDecoder.decode(photoPath, bFile, 768, 768, null, decodeListener);
            scanFile(imgFile);
        } catch (FileNotFoundException e) {
            Logger.debug("resultCropPhoto FileNotFoundException", e);
        }catch(IOException e){
            Logger.debug("resultCropPhoto IOException", e);
        }
    }

    public void handleSelectResult(Intent intentData, ImageDecoder.DecodeListener decodeListener){

        Logger.debug("resultSelectPhoto intentData", intentData);

        // The picked image's Uri is the source; its scaled copy replaces the file at photoPath
        // that startPickIntent created. A null intentData throws here.
        Uri imgUri = intentData.getData();

        File imgFile = new  File(photoPath);
        scaleImageFile(imgFile, imgUri, 768, 768);
        byte[] bFile = new byte[(int) imgFile.length()];
        try{
            //convert file into byte array
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imgFile));
            buf.read(bFile, 0, bFile.length);
            buf.close();
            ImageDecoder.decode(photoPath, bFile, 768, 768, null, decodeListener);
            scanFile(imgFile);
        } catch (FileNotFoundException e) {
            Logger.debug("resultSelectPhoto FileNotFoundException", e);
        }catch(IOException e){
            Logger.debug("resultSelectPhoto IOException", e);
        }
    }

    /**
     * Scales so that the longer side equals its maximum and keeps the aspect ratio. For example,
     * 4000x3000 with a 768 maximum gives 768x576. Any failure is only printed; a source that can't
     * be decoded leaves the file as it was.
     */
    public void scaleImageFile(File imgFile, Uri imgUri, int maxWidth, int maxHeight){
        FileOutputStream out = null;
        // A picked image is read from its own Uri; otherwise the file is read back through its
        // FileProvider Uri.
        Uri contentUri = imgUri == null ? getFileUri(imgFile) : imgUri;

        try {
            ParcelFileDescriptor parcelFileDescriptor = fragment != null ? fragment.getActivity().getContentResolver().openFileDescriptor(contentUri, "r") : activity.getContentResolver().openFileDescriptor(contentUri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            // The whole bitmap is decoded and the descriptor closed before the output stream
            // opens. This matters when source and destination are the same file, because opening
            // the FileOutputStream truncates it.
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            if (image == null) return;

            out = new FileOutputStream(imgFile);
            double xScale = maxWidth;
            double yScale = maxHeight;

            // Landscape fixes the width to maxWidth; portrait and square fix the height to
            // maxHeight and derive the other side. For 3000x4000 at 768, xScale = 768 / 4000 *
            // 3000 = 576, giving 576x768. Smaller images are enlarged the same way.
            if(image.getWidth() > image.getHeight())
                yScale = maxWidth / (double)image.getWidth() * image.getHeight();
            else
                xScale = maxHeight / (double)image.getHeight() * image.getWidth();

            image = Bitmap.createScaledBitmap(image, (int)xScale, (int)yScale, false);
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startTakePhotoIntent(int REQUEST_TAKE_PHOTO){

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing is launched when no app handles image capture or when the file can't be created.
        if (takePictureIntent.resolveActivity((fragment != null ? fragment.getActivity() : activity).getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Logger.debug("takePhoto error", ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the full image to this Uri, which
                // handleTakeResult then reads through photoPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(photoFile));
                grantUriPermissions(takePictureIntent, photoFile);
                if (fragment != null)
                    fragment.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                else
                    activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);

            }
        }

    }

    public void startPickIntent(int maxWidth, int maxHeight, int REQUEST_SELECT_PHOTOS){
        File photoFile = null;
        try {
            photoFile = createImageFile();
        }catch (IOException ex) {
            // Error occurred while creating the File
            Logger.debug("takePhoto error", ex);
        }
        // The picker gets the same output Uri and grants; the picked image's Uri arrives in the
        // result, and handleSelectResult copies it into photoFile.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent. putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(photoFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        grantUriPermissions(intent, photoFile);
        if(fragment != null)
            fragment.startActivityForResult(intent, REQUEST_SELECT_PHOTOS);
        else
            activity.startActivityForResult(intent, REQUEST_SELECT_PHOTOS);
    }
}
