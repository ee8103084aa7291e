package com.dalsatro.remotecamera.camera;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore.Video;

import com.coremedia.iso.boxes.Container;
import com.dalsatro.remotecamera.b.AppLog;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class to manipulate video files on the file system.
 */
public class VideoFileUtils {

  private static final String TAG = "RemoteShutter";

  public static final int RESULT_SUCCESS = 1;
  public static final int RESULT_NO_TRACK = 2;
  public static final int RESULT_ERROR = 3;


  /**
   * Writes a Movie object to disk.
   *
   * @param movie    a Movie object
   * @param filePath the output file path
   * @return result code
   */
  private static int saveMovie(Movie movie, String filePath) {
    int result = RESULT_ERROR;
    // Checked before building so that an empty movie never creates or truncates the output file.
    if (movie.getTracks().size() == 0) {
      AppLog.info(TAG, "There is no video track. ");
      return RESULT_NO_TRACK;
    }

    Container mp4file = new DefaultMp4Builder().build(movie);
    FileOutputStream fos = null;
    long start = System.currentTimeMillis();
    try {
      File destFile = new File(filePath);
      fos = new FileOutputStream(destFile);
      // The builder streams the whole box tree into the channel. A failure partway leaves a
      // partial file at filePath.
      mp4file.writeContainer(fos.getChannel());
      fos.flush();

      result = RESULT_SUCCESS;

    } catch (Exception e) {
      e.printStackTrace();
      AppLog.info(TAG, "Failed to output merged video. :" + e.getMessage());
      result = RESULT_ERROR;

    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    AppLog.info(TAG, "File output done. past:" + (System.currentTimeMillis() - start));
    return result;
  }


  /**
   * Merge video files into one.
   *
   * @param inFileNames  the input filenames
   * @param outFileName the output filename
   * @return result code
   */
  public static int mergeVideos(String[] inFileNames, String outFileName) {
    int result;

    ArrayList<Movie> inMovies = new ArrayList<>();

    try {
      for (String inFilename : inFileNames) {
        inMovies.add(MovieCreator.build(inFilename));
      }

      List<Track> videoTracks = new LinkedList<>();
      List<Track> audioTracks = new LinkedList<>();
      for (Movie m : inMovies) {
        for (Track track : m.getTracks()) {
          // Audio and video are gathered into separate lists so each kind is appended into one
          // continuous track. Tracks whose getSyncSamples is null are left out.
          if (track.getHandler().equals("soun")) {
            if (track.getSyncSamples() != null) {
              audioTracks.add(track);
            }
          }
          if (track.getHandler().equals("vide")) {
            if (track.getSyncSamples() != null) {
              videoTracks.add(track);
            }
          }
        }
      }

      Movie outMovie = new Movie();
      // An empty list is never passed to AppendTrack. If neither kind is found, the movie has no
      // tracks and saveMovie returns RESULT_NO_TRACK.
      if (audioTracks.size() > 0) {
        outMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
      }
      if (videoTracks.size() > 0) {
        outMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
      }
      result = saveMovie(outMovie, outFileName);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.info(TAG, "Failed to merge videos. :" + e.getMessage());
      // Any failure while parsing or appending is reported as RESULT_NO_TRACK, not RESULT_ERROR.
      // RESULT_ERROR comes only from saveMovie's write step.
      result = RESULT_NO_TRACK;
    }

    return result;
  }


  /**
   * Stretch video files into one.
   *
   * @param inFileNames  the input filenames
   * @param outFileName the output filename
   * @param factor       how many times the first sample of each video track is repeated
   * @return result code
   */
  public static int stretchVideos(String[] inFileNames, String outFileName, int factor) {

    int result;

    ArrayList<Movie> inMovies = new ArrayList<>();
    try {
      for (String inFilename : inFileNames) {
        inMovies.add(MovieCreator.build(inFilename));
      }

      int countTrackEmpty = 0;
      List<Track> videoTracks = new LinkedList<>();
      for (Movie m : inMovies) {
        AppLog.info(TAG, "Movie timescale:" + m.getTimescale());
        for (Track track : m.getTracks()) {
          if (track.getHandler().equals("vide")) {
            if (track.getSyncSamples() != null) {
              // Keeps only the first sample of each video track. Adding the same cropped track
              // factor times makes AppendTrack repeat that frame, so factor 3 over two inputs
              // yields six samples.
              CroppedTrack ct = new CroppedTrack(track, 0, 1);
              for (int i = 0; i < factor; i++) {
                videoTracks.add(ct);
              }
            } else {
              countTrackEmpty++;
            }
          }
        }
      }
      AppLog.info(TAG, "Stretch done. empty video count:" + countTrackEmpty);

      Movie outMovie = new Movie();
      if (videoTracks.size() > 0) {
        outMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
      }
      result = saveMovie(outMovie, outFileName);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.info(TAG, "Failed to stretch videos. :" + e.getMessage());
      result = RESULT_NO_TRACK;
    }

    return result;
  }


  /**
   * Generates the video content values.
   *
   * @param videoFileFormat the constant type
   * @param filePath        the file path to the video
   * @param width           the video width
   * @param height          the video height
   * @param duration        the video duration
   * @param loc             the location
   * @return the video content values
   */
  private static ContentValues buildVideoValues(int videoFileFormat, String filePath, int width, int height,
    long duration, Location loc) {
    long dateTaken = System.currentTimeMillis();

    String videoMimeType = mimeTypeFor(videoFileFormat);
    // The display name below is cut at the first ".", so "/a/clip.v1.mp4" gives title
    // "clip.v1.mp4" and name "clip". A path without "." makes substring throw.
    String title = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
    String displayName = title.substring(0, title.indexOf("."));
    ContentValues values = new ContentValues(7);
    values.put(Video.Media.TITLE, displayName);
    values.put(Video.VideoColumns.DISPLAY_NAME, title);
    values.put(Video.VideoColumns.DATE_TAKEN, dateTaken);
    values.put(Video.VideoColumns.MIME_TYPE, videoMimeType);
    values.put(Video.Media.DATA, filePath);
    values.put(Video.VideoColumns.RESOLUTION, Integer.toString(width) + "x" + Integer.toString(height));
    if (loc != null) {
      values.put(Video.Media.LATITUDE, loc.getLatitude());
      values.put(Video.Media.LONGITUDE, loc.getLongitude());
    }
    // Read after recording finishes. A missing file gives length 0.
    values.put(Video.VideoColumns.SIZE, new File(filePath).length());

    // A non-positive duration is left out of the values rather than stored.
    if (duration > 0) {
      values.put(Video.VideoColumns.DURATION, duration);
    } else {
      AppLog.debug(TAG, "Video duration <= 0 : " + duration);
    }

    return values;
  }

  /**
   * Resize Bitmap(scale and rotate).
   *
   * @param orgBmp    original Bitmap
   * @param scale     scale factor
   * @param rotate    rotation in degrees
   * @param isReverse true to mirror horizontally and rotate the other way
   * @return rotated bitmap
   */
  public static Bitmap rotateBitmap(Bitmap orgBmp, float scale, int rotate, boolean isReverse) {
    Matrix matrix = new Matrix();
    // Rotation is about the bitmap centre, then scaling is applied about the origin. A negative x
    // scale mirrors the image, and the rotation sign is flipped to match.
    if (isReverse) {
      matrix.setRotate(-rotate, orgBmp.getWidth() * 0.5f, orgBmp.getHeight() * 0.5f);
      matrix.postScale(-scale, scale);
    } else {
      matrix.setRotate(rotate, orgBmp.getWidth() * 0.5f, orgBmp.getHeight() * 0.5f);
      matrix.postScale(scale, scale);
    }
    try {
      Bitmap rotatedBitmap = Bitmap.createBitmap(orgBmp, 0, 0, orgBmp.getWidth(), orgBmp.getHeight(), matrix, false);
      // createBitmap may return the same instance when nothing changes. Recycling only a distinct
      // source avoids returning a recycled bitmap.
      if (rotatedBitmap != orgBmp) {
        orgBmp.recycle();
      }
      orgBmp = rotatedBitmap;
    } catch (Throwable t) {
      t.printStackTrace();
      AppLog.error(TAG, "Failed to resize Bitmap", t);
    }
    return orgBmp;
  }


  public static Bitmap readLastFrame(String filePath) {
    return readLastFrame(filePath, 1f, 0, false);
  }

  public static Bitmap readLastFrame(String filePath, float scale, int rotate, boolean isReverse) {
    return extractFrame(false, filePath, scale, rotate, isReverse);
  }

  public static Bitmap readFirstFrame(String filePath, float scale, int rotate, boolean isReverse) {
    return extractFrame(true, filePath, scale, rotate, isReverse);
  }


  private static Bitmap extractFrame(boolean isFirst, String filePath, float scale, int rotate, boolean isReverse) {

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    Bitmap resultBitmap = null;
    try {
      FileInputStream inputStream = new FileInputStream(filePath);
      // The data source is set from a file descriptor. The stream is closed once the retriever has
      // taken it, or has failed to.
      try {
        retriever.setDataSource(inputStream.getFD());
      } finally {
        inputStream.close();
      }

      String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

      // Duration metadata is in milliseconds while getFrameAtTime takes microseconds, so 2000 ms
      // becomes 1999999 us, one microsecond before the end. A missing duration string makes
      // Long.valueOf throw, which the catch below turns into a null result.
      long microSec = (isFirst) ? 1 : (Long.valueOf(timeString) * 1000) - 1;
      Bitmap bitmap = retriever.getFrameAtTime(microSec, MediaMetadataRetriever.OPTION_CLOSEST);
      if (bitmap == null) {
        return null;
      }

      // The bitmap is passed through untouched when no transform is requested. Note that isReverse
      // alone, with scale 1 and rotate 0, does not mirror.
      if (scale != 1f || rotate != 0) {
        resultBitmap = rotateBitmap(bitmap, scale, rotate, isReverse);
      } else {
        resultBitmap = bitmap;
      }

    } catch (Exception e) {
      e.printStackTrace();
      AppLog.info(TAG, "Failed to readLastFrameFromVideoFile. filePath:" + filePath + " msg:" + e.getMessage());
    } finally {
      // release is always attempted, including after an early return for a null frame. A failure
      // while cleaning up must not replace the result.
      try {
        retriever.release();
      } catch (RuntimeException | java.io.IOException e) {
        // Ignore failures while cleaning up.
      }
    }
    return resultBitmap;
  }


  /**
   * Inserts the video into the content resolver and returns the content URI.
   *
   * @param resolver        the client used for the insert
   * @param videoFileFormat the constant type
   * @param filePath        the file path to the video
   * @param width           the video width
   * @param height          the video height
   * @param duration        the video duration
   * @param location        the location
   * @return the inserted video URI, or null on failure
   */
  public static Uri insertVideoUri(MediaClient resolver, int videoFileFormat, String filePath, int width, int height,
    long duration, Location location) {

    Uri currentVideoUri = null;
    // This is the external video table of the media store. Insert failures are swallowed, and null
    // is returned instead.
    Uri videoTable = Uri.parse("content://media/external/video/media");
    ContentValues values = buildVideoValues(videoFileFormat, filePath, width, height, duration, location);

    try {
      currentVideoUri = resolver.insert(videoTable, values);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      AppLog.info(TAG, "Current video URI: " + currentVideoUri);
    }
    return currentVideoUri;
  }

  /**
   * Returns the media record mime type for the video file format.
   *
   * @param videoFileFormat the video file format
   * @return the media record mime type
   */
  private static String mimeTypeFor(int videoFileFormat) {
    // Every format other than MPEG_4 is labelled 3GPP.
    String mimeType = "video/3gpp";
    if (videoFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
      mimeType = "video/mp4";
    }
    return mimeType;
  }

  /**
   * File copy.
   *
   * @param srcPath     src file path
   * @param distPath    destination file path
   * @param isRemoveSrc true:remove source file after copy, false:not remove
   * @return result true:success false:fail
   */
  static public boolean copyFile(String srcPath, String distPath, boolean isRemoveSrc) {
    File srcFile = new File(srcPath);
    File distFile = new File(distPath);
    boolean result = false;

    if (srcFile.exists() && srcFile.isFile()) {
      // An existing destination is never overwritten, and the method returns false.
      if (distFile.exists()) {
        AppLog.info(TAG, "Dist File already exist :path" + distFile.getPath());
      } else {
        FileChannel src = null;
        FileChannel dist = null;
        try {
          //ファイルが無ければ、例外がthrowされる
          src = new FileInputStream(srcFile).getChannel();
          dist = new FileOutputStream(distFile).getChannel();
          // transferTo may move fewer bytes than asked, so it is called until all are copied.
          for (long position = 0; position < src.size(); ) {
            position += src.transferTo(position, src.size() - position, dist);
          }
          result = true;
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (src != null) {
            try {
              src.close();
            } catch (IOException e) {
            }
          }
          if (dist != null) {
            try {
              dist.close();
            } catch (IOException e) {
            }
          }
        }

        // The source is deleted only after a successful copy, and only when requested. The delete
        // result is ignored.
        if (result && isRemoveSrc) {
          srcFile.delete();
        }
      }
    } else {
      AppLog.info(TAG, "Src File not exist :path" + srcFile.getPath());
    }

    return result;
  }

  public static int getVideoDuration(String filePath) {
    int duration = 0;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      FileInputStream inputStream = new FileInputStream(filePath);
      try {
        retriever.setDataSource(inputStream.getFD());
      } finally {
        inputStream.close();
      }

      String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // Metadata is in milliseconds. Returns 0 when the file cannot be read or the duration is
      // missing.
      duration = Integer.valueOf(timeString);
      AppLog.info(TAG, "getVideoDuration:" + timeString);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.info(TAG, "failed to getVideoDuration" + e.getMessage());
    } finally {
      try {
        retriever.release();
      } catch (RuntimeException | java.io.IOException e) {
        // Ignore failures while cleaning up.
      }
    }
    return duration;
  }


}
