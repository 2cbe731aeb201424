import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Per-player data lives in the store named storeName+"MK"; level flags live in "MKDB".
 */
public final class SaveStore
{
	public int[] timestamps = new int[2];
	public String storeName = "";
	public String playerName = "";
	public String label = "";
	public String note = "";
	public short level;
	public String lastTime = "";
	public int[] levelStates = new int[29];

	public SaveStore(String storeName, String playerName)
	{
		this.storeName = storeName;
		if (!playerName.equals(""))
		{
			this.playerName = playerName;
		}
		RecordStore records = null;
		
		RecordEnumeration e = null;
		try
		{
			records = RecordStore.openRecordStore(this.storeName + "MK", true);
			e = records.enumerateRecords(null, null, true);
			// Record layout is two ints, a short, then lastTime, playerName, label and note as
			// UTF. saveRecord must write the same order.
			ByteArrayInputStream bais = new ByteArrayInputStream(records.getRecord(e.nextRecordId()));
			DataInputStream dis = new DataInputStream(bais);
			timestamps[0] = dis.readInt();
			timestamps[1] = dis.readInt();
			level = dis.readShort();
			lastTime = dis.readUTF();
			// A stored name overrides the argument, so the passed name only survives when a fresh
			// record is written.
			this.playerName = dis.readUTF();
			label = dis.readUTF();
			note = dis.readUTF();
			records.closeRecordStore();
		} catch (Exception ex)
		{
			// no readable record yet: write a fresh one
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(timestamps[0]);
				dos.writeInt(timestamps[1]);
				dos.writeShort(0);
				// lastTime is the current time in milliseconds, as decimal text.
				lastTime = ((new Date()).getTime() + "");
				dos.writeUTF(lastTime);
				dos.writeUTF(this.playerName);
				dos.writeUTF(label);
				dos.writeUTF(note);
				dos.flush();
				dos.close();
				byte[] data = baos.toByteArray();
				records.addRecord(data, 0, data.length);
			} catch (Exception ex2)
			{
			}
		} finally
		{
			if (records != null)
				try
				{
					records.closeRecordStore();
				} catch (Exception ex)
				{
				}
		}
	}

	public static void deleteStore()
	{
		try
		{
			// Only the shared level store is removed. Errors such as a missing store are ignored.
			RecordStore.deleteRecordStore("MKDB");
		} catch (Exception e)
		{
		}
	}

	public SaveStore()
	{
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore("MKDB", true);
			int numRecs = records.getNumRecords();
			// Seeds 29 ints, two zeros then 27 ones, matching the length of levelStates.
			if (numRecs < 1)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(0);
				dos.writeInt(0);
				for (int i = 0; i < 27; i++)
					dos.writeInt(1);
				dos.close();
				byte[] data = baos.toByteArray();
				records.addRecord(data, 0, data.length);
			}
		} catch (Exception ex)
		{
		} finally
		{
			if (records != null)
				try
				{
					records.closeRecordStore();
				} catch (Exception ex)
				{
				}
		}
	}

	public final void loadLevels()
	{
		RecordStore records = null;
		RecordEnumeration e = null;
		try
		{
			records = RecordStore.openRecordStore("MKDB", true);

			e = records.enumerateRecords(null, null, true);

			ByteArrayInputStream bais = new ByteArrayInputStream(records.getRecord(e.nextRecordId()));
			DataInputStream dis = new DataInputStream(bais);
			// A fresh array is made first, so entries not reached before a read failure stay 0.
			levelStates = new int[29];
			for (int i = 0; i < 29; i++)
			{
				levelStates[i] = dis.readInt();
			}
		} catch (Exception ex)
		{
		} finally
		{
			if (records != null)
				try
				{
					records.closeRecordStore();
				} catch (Exception ex)
				{
				}
		}
	}

	public static void saveLevels(int velocity, int duration, boolean[] levelsDone)
	{
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore("MKDB", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(velocity);
			dos.writeInt(duration);
			// levelsDone needs at least 27 entries. With the two leading ints, the record holds
			// 29.
			for (int i = 0; i < 27; i++)
			{
				if (levelsDone[i])
				{
					dos.writeInt(1);
				} else
				{
					dos.writeInt(0);
				}
			}
			dos.close();
			byte[] data = baos.toByteArray();
			// Each call appends a new record, and earlier ones stay in the store.
			records.addRecord(data, 0, data.length);
		} catch (Exception ex)
		{
		} finally
		{
			if (records != null)
				try
				{
					records.closeRecordStore();
				} catch (Exception ex)
				{
				}
		}
	}

	public final void saveRecord(long time, int stage, String playerName, String label)
	{
		// timestamps[0] keeps the smallest time, with 0 meaning none yet; timestamps[1] always
		// takes the latest.
		if ((time < timestamps[0]) || (timestamps[0] == 0))
		{
			// time must fit an int and stage a short, or parsing throws before anything is stored.
			timestamps[0] = Integer.parseInt(time + "");
		}
		timestamps[1] = Integer.parseInt(time + "");
		level = Short.parseShort(stage + "");
		this.playerName = playerName;
		this.label = label;
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore(storeName + "MK", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(timestamps[0]);
			dos.writeInt(timestamps[1]);
			dos.writeShort(level);
			dos.writeUTF(lastTime);
			dos.writeUTF(this.playerName);
			dos.writeUTF(this.label);
			dos.writeUTF(note);
			dos.flush();
			dos.close();
			byte[] data = baos.toByteArray();
			// Overwrites record id 1, the first id the store hands out. lastTime and note keep
			// their loaded values.
			records.setRecord(1, data, 0, data.length);
		} catch (Exception ex)
		{
		} finally
		{
			if (records != null)
				try
				{
					records.closeRecordStore();
				} catch (Exception ex1)
				{
				}
		}
	}
}
