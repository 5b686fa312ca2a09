/*
 * Command-line tool that copies revisions from one portal into dated local folders and later
 * replays a folder's revisions onto a portal. main takes the working folder, a command and one
 * argument, and the constructor loads the URLs and credentials from a properties file in that
 * folder. A backup catalogs the revisions already saved, logs in to the backup URL, asks for
 * revision ids since a cutoff and fetches only the missing ones through BackupFolder. A restore
 * reads a folder's order list through RestoreFolder and applies each revision in that order. Both
 * return 0 on full success and 1 otherwise, which becomes the process exit code.
 */
package com.peltanor.portal.common.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/******************************************************************************
The class backs up revisions from the portal and let's you restore them on the
same or another instance. 

*******************************************************************************/

public class BackupRestoreClient
{
	private URL _backup_url;
	private URL _restore_url;
	private File _folder;
	private String _username;
	private String _password;
	/**
	 * Durations are in milliseconds, and DATE_FORMATTER turns a time into the yyyy-MM-dd folder
	 * name that both backup and restore use.
	 */
	public static final int ONE_DAY = 86400000;
	public static final int ONE_HOUR = 3600000;
	public static final int ONE_MINUTE = 60000;
	public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    private static final String BACKUP_URL = "backup-url";
	private static final String RESTORE_URL = "restore-url";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	public static void main(String[] args) throws Exception
	{
		// Stays 1 when the command is neither backup nor restore, so an unknown command exits with
		// failure.
		int exit_status = 1;

		BackupRestoreClient client = null;
		File folder = new File(args[0]);
		client = new BackupRestoreClient(folder);

		if ("backup".equals(args[1]))
		{
			if (args.length < 3)
			{
				System.out.println("Please specify the maximum age of revisions to backup (e.g. ALL, 1d, 25h, 30m).");
				return;
			}
			// The age becomes an absolute cutoff in epoch milliseconds: for "25h" it is now minus
			// 25 * 3600000. Long.parseLong makes each product a long, so large counts do not
			// overflow int. ALL leaves the cutoff at 0, which catalogs every folder and asks the
			// server for all revisions.
			long max_revisions_age = 0;
			String max_age_string = args[2];
			if ("ALL".equals(args[2]))
			{
				max_revisions_age = 0; // ignore existing revisions - backup all revisions
			}
			else if ("d".equals(max_age_string.substring(max_age_string.length() - 1)))
			{
				// throw away the 'd' and assume that's days requested
				max_revisions_age = System.currentTimeMillis() -
					(ONE_DAY * Long.parseLong(max_age_string.substring(0, max_age_string.length() - 1)));
			}
			else if ("h".equals(max_age_string.substring(max_age_string.length() - 1)))
			{
				// throw away the 'h' and assume that's hours requested
				max_revisions_age = System.currentTimeMillis() -
					(ONE_HOUR * Long.parseLong(max_age_string.substring(0, max_age_string.length() - 1)));
			}
			else if ("m".equals(max_age_string.substring(max_age_string.length() - 1)))
			{
				// throw away the 'm' and assume that's minutes requested
				max_revisions_age = System.currentTimeMillis() -
					(ONE_MINUTE * Long.parseLong(max_age_string.substring(0, max_age_string.length() - 1)));
			}
			else
			{
				System.out.println("Maximum age parameter not recognized: " + max_age_string);
				return;
			}
			exit_status = client.backupRevisions(max_revisions_age);
		}
		else if ("restore".equals(args[1]))
		{
			String folder_name = null;
			// With no third argument the index error is caught, and the folder named after today's
			// date is restored.
			try { folder_name = args[2]; } catch (Exception e) { folder_name = DATE_FORMATTER.format(new Date()); }
			exit_status = client.restoreRevisions(folder_name);
		}

		System.exit(exit_status);
	}

	/**
	 * Expects BackupRestoreClient.properties inside the given folder, and the stream is closed
	 * even when loading fails.
	 */
	public BackupRestoreClient(File folder) throws IOException
	{
		_folder = folder;
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(new File(folder, "BackupRestoreClient.properties"));
		try
		{
			props.load(fis);
		}
		finally
		{
			fis.close();
		}
		init(props);
	}

	private void init(Properties props) throws MalformedURLException
	{
		// Both URLs are parsed here, so a malformed value fails at construction rather than
		// partway through a run.
		_backup_url = new URL(props.getProperty(BACKUP_URL));
		_restore_url = new URL(props.getProperty(RESTORE_URL));
		_username = props.getProperty(USERNAME);
		_password = props.getProperty(PASSWORD);
	}

	/**
	 * A backup always goes into the folder named after today's date.
	 */
	public int backupRevisions(long max_revisions_age) throws Exception
	{
		String folder = DATE_FORMATTER.format(new Date());
		return backupRevisions(folder, max_revisions_age);
	}

	private int backupRevisions(String folder, long max_revisions_age) throws Exception
	{
		BackupFolder backup_folder = new BackupFolder(_folder, folder);
		backup_folder.catalogExistingRevisions(max_revisions_age);
		System.out.print("connecting to " + _backup_url + "...");
		PortalRevisionService service = getClient(_backup_url);
		System.out.println("done.");

		// Only ids not found by the catalog are fetched, so a rerun with the same cutoff downloads
		// just what earlier runs missed.
		List<Long> available_revisions = service.getDatastoreRevisionIdsSince(max_revisions_age);
		List<Long> revisions_to_get = new ArrayList<Long>();
		for (Iterator<Long> iter_available_revisions = available_revisions.iterator(); iter_available_revisions.hasNext();)
		{
			Long avail_revision = iter_available_revisions.next();
			if (!backup_folder.revisionExists(avail_revision))
				revisions_to_get.add(avail_revision);
		}

		System.out.println(revisions_to_get.size() + " revisions to backup.");

		int exit_status = 0;
		int revisions_fetched = 0;
		for (Iterator<Long> iter_revisions_to_get = revisions_to_get.iterator(); iter_revisions_to_get.hasNext();)
		{
			Long revision = iter_revisions_to_get.next();

			boolean success = false;
			int attempts = 0;
			// attempts is raised before each try and the loop runs while it is at most 3, which
			// gives four tries per revision. A revision that fails all four sets the exit status,
			// but the loop still moves on to the next one.
			while (!success && (attempts <= 3))
			{
				attempts++;
				try
				{
					byte [] revision_bytes = service.getRevision(revision);
					backup_folder.storeRevision(revision, revision_bytes);
					success = true;
				}
				catch (Exception e)
				{
					System.out.println("error getting revision " + revision + ": " + e.getMessage());
					System.out.println("retrying...");
				}
			}

			if (success)
			{
				revisions_fetched++;
				System.out.println("revision " + revision + " saved (" + revisions_fetched + " of " +
						revisions_to_get.size() + ")");
			}
			else
			{
				exit_status = 1;
				System.out.println("unable to backup revision " + revision);
			}
		}

		// Closing flushes and closes the order file; without it the order file may not be written
		// out, and a restore of this folder would have nothing to replay.
		backup_folder.close();

		if (revisions_to_get.size() == revisions_fetched)
		{
			System.out.println("Backup successful.");
		}
		else
		{
			exit_status = 1;
			System.out.println("Backup completed with failures - " + revisions_fetched + " of " + revisions_to_get.size() +
					" available revisions are backed up.");
		}
		return exit_status;
	}

	private  PortalRevisionService getClient(URL url) throws Exception
	{
		// Each client logs in before use, and a refused login ends the whole backup or restore
		// with an exception.
		PortalRevisionService client = PortalRevisionClient.create(new JavaHttpTransport(url));
		if (!client.login(_username, _password))
			throw new Exception("Login failed");
		return client;
	}

	public int restoreRevisions(String folder) throws Exception
	{
		RestoreFolder restore_folder = new RestoreFolder(_folder, folder);
		PortalRevisionService server_client = getClient(_restore_url);
		ArrayList<String> revision_list = restore_folder.getRevisionList();
		if (revision_list == null)
		{
			System.out.println("revision list not found - nothing to restore.");
			return 1;
		}

		int exit_status = 0;
		System.out.println(revision_list.size() + " revisions to apply.");

		int revisions_restored = 0;
		for (Iterator<String> iter_revision_list = revision_list.iterator(); iter_revision_list.hasNext();)
		{
			String revision_filename = iter_revision_list.next();

			// Each list line must be a numeric revision id, or parsing throws out of the method.
			// Revisions the server already has are skipped but counted as restored, so a repeated
			// restore still reports success.
			if (server_client.isRevisionExists(Long.parseLong(revision_filename)))
			{
				System.out.println("Skipping " + revision_filename + " (already exists)");
				revisions_restored++;
				continue;
			}

			boolean success;
			try
			{
				byte [] revision_bytes = restore_folder.getRevision(revision_filename);
				success = server_client.applyRevision(revision_bytes);
			}
			catch (IOException e)
			{
				System.out.println("I/O error while attempting to restore revision " + revision_filename +
						" - " + e.getMessage());
				// A read error stops the restore, and the shortfall in the count below sets exit
				// status 1.
				break;
			}

			if (!success)
			{
				exit_status = 1;
				System.out.println("Revision " + revision_filename + " not restored - see portal logs for more.");
				// Applying stops at the first revision the server rejects, leaving the rest of the
				// list unapplied.
				break;
			}
			else
			{
				revisions_restored++;
			}

			System.out.println("Restored revision " + revision_filename + " (" +
			revisions_restored + " of " + revision_list.size() + ")");
		}

		if (revisions_restored == revision_list.size())
		{
			System.out.println("Restore complete successfully.");
		}
		else
		{
			exit_status = 1;
			System.out.println("Restore completed with failures - restored " + revisions_restored + 
					" of " + revision_list.size() + " available revisions.");
		}

		return exit_status;
	}
}
