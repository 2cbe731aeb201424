/*
 * Persists two kinds of save data through the platform record store. An instance built with a
 * store name loads or creates one profile record in the store named storeName plus "MK", and
 * saveRecord rewrites that record. The no-argument constructor, loadLevels, saveLevels and
 * deleteStore work on the shared "MKDB" store of level records, each 29 ints. Every record store
 * exception is caught and ignored, which leaves fields at their previous or default values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
	public int[] times = new int[2];
	public String storeName = "";
	public String playerName = "";
	public String phone = "";
	public String password = "";
	public short uploaded;
	public String lastTime = "";
	public int[] levelStates = new int[29];

	public SaveStore(String storeName, String playerName)
	{
		this.storeName = storeName;
		// The passed name reaches storage only when no record exists yet, because a successful
		// read below overwrites playerName.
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
			// Record layout is two ints, a short, then lastTime, playerName, phone and password as
			// UTF. saveRecord must write the same order.
			ByteArrayInputStream bais = new ByteArrayInputStream(records.getRecord(e.nextRecordId()));
			DataInputStream dis = new DataInputStream(bais);
			times[0] = dis.readInt();
			times[1] = dis.readInt();
			uploaded = dis.readShort();
			lastTime = dis.readUTF();
			this.playerName = dis.readUTF();
			phone = dis.readUTF();
			password = dis.readUTF();
			records.closeRecordStore();
		} catch (Exception ex)
		{
			// no readable record yet: write a fresh one
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(times[0]);
				dos.writeInt(times[1]);
				dos.writeShort(0);
				// A fresh record stores both times as 0, and lastTime as the current time in
				// milliseconds written as a decimal string.
				lastTime = ((new Date()).getTime() + "");
				dos.writeUTF(lastTime);
				dos.writeUTF(this.playerName);
				dos.writeUTF(phone);
				dos.writeUTF(password);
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
			// Removes only the shared level store and leaves the profile stores in place. Any
			// exception is ignored.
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
			// Seeds an empty store with progress and play time 0 followed by 27 ones, the same
			// 29-int layout that loadLevels reads.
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

			// Reads the record whose id the enumeration yields first. saveLevels adds a new record
			// on every call, so the store can hold several.
			ByteArrayInputStream bais = new ByteArrayInputStream(records.getRecord(e.nextRecordId()));
			DataInputStream dis = new DataInputStream(bais);
			// The array is replaced before reading, so a record shorter than 29 ints leaves the
			// remaining entries at 0 and the read throws into the empty catch.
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

	public static void saveLevels(int progress, int playTime, boolean[] aliveFlags)
	{
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore("MKDB", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The layout matches the no-argument constructor: progress, play time, then 1 for each
			// set flag and 0 for each clear one.
			dos.writeInt(progress);
			dos.writeInt(playTime);
			// aliveFlags needs at least 27 entries. With the two leading ints, the record holds
			// 29.
			for (int i = 0; i < 27; i++)
			{
				if (aliveFlags[i])
				{
					dos.writeInt(1);
				} else
				{
					dos.writeInt(0);
				}
			}
			dos.close();
			byte[] data = baos.toByteArray();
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

	public final void saveRecord(long time, int uploaded, String playerName, String phone)
	{
		// times[0] keeps the smallest time, with 0 meaning none yet; times[1] always
		// takes the latest.
		if ((time < times[0]) || (times[0] == 0))
		{
			// time must fit an int and uploaded a short, or parsing throws before anything is stored.
			times[0] = Integer.parseInt(time + "");
		}
		times[1] = Integer.parseInt(time + "");
		this.uploaded = Short.parseShort(uploaded + "");
		this.playerName = playerName;
		this.phone = phone;
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore(storeName + "MK", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(times[0]);
			dos.writeInt(times[1]);
			dos.writeShort(this.uploaded);
			dos.writeUTF(lastTime);
			dos.writeUTF(this.playerName);
			dos.writeUTF(this.phone);
			dos.writeUTF(password);
			dos.flush();
			dos.close();
			byte[] data = baos.toByteArray();
			// Overwrites record id 1, the first id the store hands out. lastTime and password keep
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
