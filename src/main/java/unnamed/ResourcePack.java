package unnamed;

import EvsaRen.JAmain;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads images from a resource pack file bundled with the game
 */
abstract public class ResourcePack
{
	public static   Class resourceClass    =  null;
	public static   Hashtable cache;

	public  static  StringBuffer    nameBuff		   = new StringBuffer();
	public  static  boolean eofFound         = false;
	public  static  byte[]          pakData          = null;
	public  static  int             pakLen           = 0;
	public  static  int             packOffset              = 0;
	
	/** For retrieving images from the pack
	 * @param imageName Image to load
	 * @param addToCache Add the loaded image to the cache
	 * */

	public final static Image getImage(String imageName, boolean addToCache)
	{
		Image img = null;
		if (cache == null)
		{
			cache = new Hashtable(); 
		}
		try
		{
			if (cache.containsKey(imageName))
			{
				img = (Image) cache.get(imageName); 
			}
			else
			{
				img = loadImage(imageName,addToCache,false);
			}
		}
		catch (OutOfMemoryError err)
		{
			return null;
		}
		return img;
	}
	public static void clearCache()
	{
		if (cache != null)
		{
			cache.clear();
			cache = null;
		}
		JAmain.Systemgc();
	}
	public static void setResourceClass(Class resourceClassObject)
	{
		resourceClass = resourceClassObject;
	}
	public static void loadPack(String resourcePackFile)
	{
		pakLen = 0;
		try
		{
			// First pass counts the bytes, second pass reads them
			InputStream resourcePack = resourceClass.getResourceAsStream(resourcePackFile);
			while (resourcePack.read() != -1) pakLen++;
			resourcePack.close();
			JAmain.Systemgc();
			
			int totalBytesRead  = 0;
			pakData           = new byte[pakLen];
			resourcePack		    = resourceClass.getResourceAsStream(resourcePackFile);
			
			int bytesRead;
			do 
			{
				// read may return fewer bytes than asked for, so the loop continues until the
				// array is full or the stream ends.
				bytesRead =  resourcePack.read(pakData, totalBytesRead, pakLen - totalBytesRead);
				totalBytesRead += bytesRead;
			}
			while (bytesRead != -1 && totalBytesRead < pakLen);
			resourcePack.close();
			
			JAmain.Systemgc();
		}
		catch(Exception resourcePackError)
		{
		}
	}
	public static void resetPosition()
	{
		packOffset   = 0;
		eofFound = false;
	}
	public static void seekForward(int offset)
	{
		// A jump that would reach or pass the end of the data stops the scan and leaves the offset
		// where it is.
		if (packOffset + offset >= pakLen)
		{
			eofFound = true;
		}
		else
		{
			packOffset += offset;
		}
	}

	/**
	 * Loads an image from the pack, falling back to a plain resource
	 * @param matchAny Take the first entry in the pack regardless of its name
	 * */
	public static Image loadImage(String imageName, boolean addToCache, boolean matchAny)
	{
		Image img = null;
		if (cache == null)
		{
			cache = new Hashtable(); 
		}
		try
		{
			resetPosition();
			while(!eofFound)
			{
				int lengthFilename = readInt(pakData,packOffset);
				int lengthData = readInt(pakData,packOffset+4);
				// An entry header is eight bytes: the name length at offset 0 and the data length
				// at offset 4, both read as 32-bit little-endian values.
				seekForward(8);
				
				nameBuff.setLength(0);
				for (int i = 0; i < lengthFilename; i++)
				{
					nameBuff.append((char)pakData[packOffset+i]);
				}
				seekForward(lengthFilename);
				
				// Pack names are matched against the full path, so callers must pass imageName in
				// this form for a pack hit.
				String fullPath = JAmain.GFX + nameBuff.toString();
				if (fullPath.compareTo(imageName) == 0 || matchAny)
				{
					img = Image.createImage(pakData,packOffset,lengthData);
					
					if (addToCache || matchAny)
					{
						// Cached under the built path; when matchAny is set, the first entry is
						// cached even if its name differs from imageName.
						cache.put(fullPath,img);
					}
					return img;
				}
				else
				{
					seekForward(lengthData);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Fall back to the default resource folder
		try
		{
			img = Image.createImage(imageName);
		}
		catch(Exception e)
		{
			return null;
		}
		return img;
	}
	// Reads a little-endian 32-bit integer
	public static int readInt(byte[] b, int offset) 
	{
		// Bytes are taken as unsigned so sign extension cannot spoil the higher bytes; bytes 01 02
		// 00 00 give 0x0201, which is 513.
		return (toUnsigned(b[offset++]) + ((toUnsigned(b[offset++])) << 8) +
				((toUnsigned(b[offset++])) << 16) + ((toUnsigned(b[offset])) << 24));
	}
	public static int toUnsigned(byte b) 
	{
		return b < 0 ? b + 256 : b;
	}
}
