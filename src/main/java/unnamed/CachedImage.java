/*
 * Loads images from resources, rewrites their palette so that one marker colour means
 * transparency, doubles their size with a Scale2x pass, and can cache the result by resource name.
 * load checks the static cache first. On a miss it reads the bytes through ResourceReader and
 * passes them to decodeImage. decodeImage patches the palette, decodes the image with the
 * platform, reads the pixels back, makes marker pixels fully transparent, upscales them and builds
 * an RGB image. The cache is shared static state, and while it is switched off every load decodes
 * the image again.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CachedImage {
   /**
    * When this flag is false, cache and cacheList are null, so every access to them has to be
    * guarded by the flag, as load does.
    */
   private static boolean cacheEnabled = true;
   public Image image;
   /**
    * Both halves are taken from the already doubled image. A 16-pixel-wide source gives a 32-pixel
    * image and a halfWidth of 16, which equals the source width.
    */
   private final int halfWidth;
   private final int halfHeight;
   private static Hashtable cache = new Hashtable();
   private static Vector cacheList = new Vector();

   private CachedImage(Image image) {
      this.image = image;
      this.halfWidth = image.getWidth() / 2;
      this.halfHeight = image.getHeight() / 2;
   }

   /**
    * Turning the cache on creates empty maps only where they were dropped. Turning it off discards
    * every cached image.
    */
   public static void setCacheEnabled(boolean enabled) {
      cacheEnabled = enabled;
      if (cacheEnabled) {
         if (cache == null) {
            cache = new Hashtable();
         }

         if (cacheList == null) {
            cacheList = new Vector();
         }
      } else {
         cache = null;
         cacheList = null;
      }

   }

   /**
    * Works on a private copy of size bytes starting at offset, so patching never changes the
    * caller's buffer, and all later indexing uses offset 0. Throws a RuntimeException when no
    * palette chunk is found.
    */
   private static CachedImage decodeImage(byte[] workBuffer, int offset, int size) {
      byte[] pngData = new byte[size];
      System.arraycopy(workBuffer, offset, pngData, 0, size);
      workBuffer = pngData;
      offset = 0;
      // palette and transparency chunks
      int paletteIdx = ChunkParser.findChunk(pngData, offset + 8, 1347179589);
      if (paletteIdx == -1) {
         throw new RuntimeException("Not Implemented yet. No palette!");
      } else {
         int transIdx = ChunkParser.findChunk(pngData, offset + 8, 1951551059);
         // This stays 0 when there is no transparency chunk, so the loop never reads transPos,
         // which is then computed from -1.
         int transparentIndexCount = 0;
         if (transIdx != -1) {
            transparentIndexCount = ChunkParser.readChunkLength(pngData, transIdx);
         }

         int paletteDataSize = ChunkParser.readChunkLength(pngData, paletteIdx);
         // Chunk data starts after a 4-byte length field and a 4-byte type field, and each palette
         // entry is three bytes.
         int transPos = transIdx + 4 + 4;
         int palettePos = paletteIdx + 4 + 4;
         int colorsInTable = paletteDataSize / 3;

         // magenta marks transparency: opaque magenta entries are shifted off it, transparent entries are set to it
         for(int colorIndex = 0; colorIndex < colorsInTable; ++colorIndex) {
            // Reads four bytes and shifts off the lowest one, which leaves the entry's three
            // colour bytes as 0xRRGGBB.
            int color = BigEndianBytes.readInt(pngData, palettePos) >>> 8;
            // An entry counts as transparent only if its index lies inside the transparency data
            // and its alpha byte is below 255. With 3 transparency bytes, entry 5 is opaque.
            boolean isOpaque = !(colorIndex < transparentIndexCount && (pngData[transPos + colorIndex] & 255) != 255);
            if (color == 0xFF00FF) {
               if (isOpaque) {
                  // As bytes, -2 is 0xFE and -1 is 0xFF, so opaque entries become 0xFE00FE and
                  // transparent ones become 0xFF00FF.
                  pngData[palettePos] = -2;
                  pngData[palettePos + 1] = 0;
                  pngData[palettePos + 2] = -2;
               }
            } else if (!isOpaque) {
               pngData[palettePos] = -1;
               pngData[palettePos + 1] = 0;
               pngData[palettePos + 2] = -1;
            }

            palettePos += 3;
         }

         // recompute the palette chunk's checksum after patching it
         int crcPos = paletteIdx + 4 + 4 + paletteDataSize;
         // The checksum covers the type field plus the data, from paletteIdx + 4 up to the
         // checksum position.
         BigEndianBytes.writeInt(ChunkParser.crc32(pngData, paletteIdx + 4, crcPos), pngData, crcPos);
         // This is computed from the patched data before decoding, and it decides whether
         // createRGBImage honours the alpha byte.
         boolean hasAlphaChannel = ChunkParser.hasTransparency(pngData, offset);
         Image decoded = Image.createImage(pngData, offset, size);
         int imageWidth = decoded.getWidth();
         int imageHeight = decoded.getHeight();
         int pixelOffset = 0;
         int[] imagePixels = new int[imageWidth * imageHeight];
         decoded.getRGB(imagePixels, pixelOffset, imageWidth, 0, 0, imageWidth, imageHeight);
         // Dropping the reference lets the decoded image be collected before the four-times-larger
         // pixel array is allocated.
         decoded = null;

         for(int pixel = 0; pixel < imagePixels.length; ++pixel) {
            // Keeps only the colour bits of marker pixels, so their alpha byte becomes 0 and they
            // turn fully transparent when alpha is processed.
            if ((imagePixels[pixel] & 0xFFFFFF) == 16711935) {
               imagePixels[pixel] = 0xFF00FF;
            }
         }

         if (hasAlphaChannel) {
            for(int pixel = 0; pixel < imagePixels.length; ++pixel) {
               if ((imagePixels[pixel] & 0xFFFFFF) == 16711935) {
                  imagePixels[pixel] = 0xFF00FF;
               }
            }
         }

         imagePixels = upscale2x(imagePixels, imageWidth, imageHeight);
         // Both dimensions are doubled to match the array that upscale2x returns.
         Image result = Image.createRGBImage(imagePixels, imageWidth * 2, imageHeight * 2, hasAlphaChannel);
         imagePixels = null;
         return new CachedImage(result);
      }
   }

   /**
    * While caching is on, a repeated name returns the same shared instance. Otherwise each call
    * decodes the image anew. An IOException from reading the resource propagates, and nothing is
    * cached.
    */
   public static CachedImage load(String resourceName) throws IOException {
      CachedImage image = null;
      if (cacheEnabled) {
         image = (CachedImage)cache.get(resourceName);
      }

      if (image == null) {
         byte[] imageData = ResourceReader.loadResource(resourceName, null);
         image = decodeImage(imageData, 0, imageData.length);
         if (cacheEnabled) {
            cache.put(resourceName, image);
         }
      }

      return image;
   }

   // Scale2x: every source pixel becomes a 2x2 block, corners taken from matching neighbours
   private static final int[] upscale2x(int[] pixels, int width, int height) {
      int[] upscaled = new int[width * 2 * height * 2];
      int pixelBelow = 0;
      int pixelRight = 0;
      int pixelLeft = 0;
      int pixelAbove = 0;
      int x = 0;
      int pixelCenter = 0;
      // These indices advance together with x. xLeft having wrapped to the previous row shows as
      // xLeft % width == width - 1, and xRight having wrapped to the next row shows as xRight %
      // width == 0.
      int xLeft = x - 1;
      int xRight = x + 1;
      int xUp = x - width;
      int xDown = x + width;

      while(x < pixels.length) {
         try {
            pixelAbove = pixels[xUp < 0 ? x : xUp];
            pixelLeft = pixels[xLeft % width != width - 1 && xLeft >= 0 ? xLeft : x];
            pixelRight = pixels[xRight % width == 0 ? x : xRight];
            pixelBelow = pixels[xDown >= pixels.length ? x : xDown];
            pixelCenter = pixels[x];
         } catch (ArrayIndexOutOfBoundsException e) {
         }

         // Output rows are twice as wide, and each source row fills two output rows. With width 3
         // and x = 4 (column 1, row 1) the result is 2 + 1*12 = 14, which is row 2, column 2 of
         // the 6-wide output.
         int target = x % width * 2 + x / width * width * 2 * 2;

         try {
            // When the vertical or the horizontal neighbours are equal, no edge is inferred and
            // the whole block takes the centre colour.
            if (pixelAbove != pixelBelow && pixelLeft != pixelRight) {
               // Each corner takes a neighbour's colour only when the two neighbours touching that
               // corner agree.
               upscaled[target] = pixelLeft == pixelAbove ? pixelLeft : pixelCenter;
               upscaled[target + 1] = pixelAbove == pixelRight ? pixelRight : pixelCenter;
               upscaled[target + width * 2] = pixelLeft == pixelBelow ? pixelLeft : pixelCenter;
               upscaled[target + width * 2 + 1] = pixelBelow == pixelRight ? pixelRight : pixelCenter;
            } else {
               upscaled[target] = pixelCenter;
               upscaled[target + 1] = pixelCenter;
               upscaled[target + width * 2] = pixelCenter;
               upscaled[target + width * 2 + 1] = pixelCenter;
            }
         } catch (ArrayIndexOutOfBoundsException e) {
         }

         ++x;
         ++xLeft;
         ++xRight;
         ++xUp;
         ++xDown;
      }

      return upscaled;
   }

   public int getHalfHeight() {
      return this.halfHeight;
   }

   public int getHalfWidth() {
      return this.halfWidth;
   }
}
