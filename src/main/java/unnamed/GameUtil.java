package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

/** Reads the level pack, draws the digit font, keeps the save record and tests tile collisions
 */
abstract public class GameUtil
{
	public static   Class resourceClass    =  null;

	public  static  byte[]          levData          = null;
	public  static  int             levLen           = 0;
	public  static  int             levOffset        = 0;

	public  static  Image           digits           = null;
	public  static  RecordStore     store            = null;

	public static void setResourceClass(Class resourceClassObject)
	{
		resourceClass = resourceClassObject;
	}

	/** Reads the whole level pack into memory */
	public static void loadResource(String levelPackFile)
	{
		levLen = 0;
		try
		{
			InputStream levelPack = resourceClass.getResourceAsStream(levelPackFile);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = levelPack.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, bytesRead);
			}
			levelPack.close();
			levData = bytes.toByteArray();
			levLen = levData.length;
		}
		catch(Exception levelPackError)
		{
		}
	}

	public static void reset()
	{
		levOffset = 0;
	}

	/**
	 * Returns one layer of a map as a fresh [column][row] array, or null when the pack has no such
	 * map. Entries are laid out as in the image pack; a map's data is the column count and row
	 * count as 32-bit little-endian values, then layers 0, 1 and 2, each column by column.
	 */
	public static byte[][] readMapLayer(String mapName, int layer)
	{
		reset();
		while (levOffset + 8 <= levLen)
		{
			int lengthName = ResourcePack.readInt(levData, levOffset);
			int lengthData = ResourcePack.readInt(levData, levOffset + 4);
			String name = new String(levData, levOffset + 8, lengthName);
			levOffset += 8 + lengthName;
			if (name.equals(mapName))
			{
				int cols = ResourcePack.readInt(levData, levOffset);
				int rows = ResourcePack.readInt(levData, levOffset + 4);
				int cell = levOffset + 8 + layer * cols * rows;
				byte[][] map = new byte[cols][rows];
				for (int c = 0; c < cols; c++)
				{
					System.arraycopy(levData, cell, map[c], 0, rows);
					cell += rows;
				}
				return map;
			}
			levOffset += lengthData;
		}
		return null;
	}

	/** numeri.png holds the digits 0 to 9 in ten equal frames */
	public static void loadDigits(String digitsFile)
	{
		digits = ResourcePack.getImage(digitsFile, false);
	}

	/** Draws the digits of text from (x, y) rightwards, then restores the caller's clip */
	public static void drawFontText(Graphics g, String text, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int width = digits.getWidth() / 10;
		for (int i = 0; i < text.length(); i++)
		{
			int digit = text.charAt(i) - '0';
			if (digit >= 0 && digit <= 9)
			{
				g.setClip(x + i * width, y, width, digits.getHeight());
				g.drawImage(digits, x + i * width - digit * width, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void openStore(String storeName)
	{
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
		}
		catch(Exception storeError)
		{
			store = null;
		}
	}

	/** The first record as text, or null when there is none */
	public static String readRecord()
	{
		try
		{
			if (store.getNumRecords() > 0)
			{
				return new String(store.enumerateRecords(null, null, false).nextRecord());
			}
		}
		catch(Exception storeError)
		{
		}
		return null;
	}

	/** Replaces the first record, or adds it when the store is empty */
	public static void writeRecord(String record)
	{
		byte[] data = record.getBytes();
		try
		{
			if (store.getNumRecords() > 0)
			{
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
		}
		catch(Exception storeError)
		{
		}
	}

	public static void closeStore()
	{
		try
		{
			store.closeRecordStore();
		}
		catch(Exception storeError)
		{
		}
		store = null;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Tests the sprite against the non-empty cells of layer and returns flags: 4 when a cell lies
	 * under its feet, 2 when one blocks its left side and 8 its right. A sprite that has sunk or
	 * fallen into a cell is set on top of it, and one pushed into a wall is put back beside it.
	 * While jumping the feet are not tested, so a rising sprite passes through cells above it.
	 */
	public static int checkTileCollisions(TiledLayer layer, Creature sprite, int empty, boolean jumping, boolean falling)
	{
		int cellWidth = layer.getCellWidth();
		int cellHeight = layer.getCellHeight();
		int x = sprite.getX();
		int y = sprite.getY();
		int width = sprite.getWidth();
		int height = sprite.getHeight();
		int flags = 0;
		// The sides are tested at the upper body, above any cell the feet have sunk into
		int body = y + height / 4;
		if (cellAt(layer, x, body) != empty)
		{
			x = (x / cellWidth + 1) * cellWidth;
			flags |= 2;
		}
		if (cellAt(layer, x + width - 1, body) != empty)
		{
			x = (x + width - 1) / cellWidth * cellWidth - width;
			flags |= 8;
		}
		if (!jumping)
		{
			int feet = y + height - 1;
			int left = x + width / 4;
			int right = x + width * 3 / 4;
			if (cellAt(layer, left, feet) != empty || cellAt(layer, right, feet) != empty)
			{
				// Sunk or fallen into a cell, so it is set on its top edge
				y = feet / cellHeight * cellHeight - height;
				flags |= 4;
			}
			else if (cellAt(layer, left, feet + 1) != empty || cellAt(layer, right, feet + 1) != empty)
			{
				flags |= 4;
			}
		}
		sprite.setPosition(x, y);
		return flags;
	}

	/** The cell under a pixel, or 0 outside the layer */
	private static int cellAt(TiledLayer layer, int x, int y)
	{
		int col = x / layer.getCellWidth();
		int row = y / layer.getCellHeight();
		if (x < 0 || y < 0 || col >= layer.getColumns() || row >= layer.getRows())
		{
			return 0;
		}
		return layer.getCell(col, row);
	}
}
