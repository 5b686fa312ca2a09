/*
 * Upgrades remote server agents to the engine version of the running application. This
 * button-bound selection helper allows the action only when every selected entry is a remote agent
 * reporting a version older than the local one. On click it rejects agents too old to upgrade in
 * place, asks for confirmation, then schedules a user-visible background job. The job first sizes
 * the upgrade by walking the local jar, the application folders and a freshly written version
 * file. It then sends each agent the files it does not already hold, followed by the version file,
 * reporting byte-level progress and collecting one status per agent.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.NotBoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AgentUpgrader extends ServerSelectionHelper
{
    AgentUpgrader(Button button, ServerTable table)
    {
        super(button, table);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.ServerSelectionHelper#canOperateOnSelection()
     */
    @Override
    protected boolean canOperateOnSelection()
    {
        // An empty selection disables the action before any version lookup.
        StructuredSelection selection = getSelection();
        if (selection.isEmpty())
        {
            return false;
        }
        EngineVersion our_version = SystemProperties.getInstance().getEngineVersion();
        // Every element must pass, so one non-agent entry, one agent with an unknown version, or
        // one agent at or above the local version rejects the whole selection; with a local
        // version of 5.2, an agent at 5.1 gives compareTo > 0 and passes, while an agent at 5.2
        // gives 0 and fails.
        for (Iterator i = selection.iterator(); i.hasNext();)
        {
            Object next = i.next();
            if (!(next instanceof RemoteAgentServerMonitorConfiguration))
            {
                return false;
            }
            EngineVersion agent_version = ((RemoteAgentServerMonitorConfiguration) next).getVersion();
            if ((agent_version == null) || (our_version.compareTo(agent_version) <= 0))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Casts each selected element without checking, so it relies on the selection holding only
     * remote agent configurations, the condition canOperateOnSelection tests.
     */
    private Collection<RemoteAgentServerMonitorConfiguration> getSelectedAgents()
    {
        StructuredSelection selection = getSelection();
        Collection<RemoteAgentServerMonitorConfiguration> selected_agents =
            new ArrayList<RemoteAgentServerMonitorConfiguration>(selection.size());
        for (Iterator i = selection.iterator(); i.hasNext();)
        {
            RemoteAgentServerMonitorConfiguration c = (RemoteAgentServerMonitorConfiguration) i.next();
            selected_agents.add(c);
    
        }
        return selected_agents;
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // Agents below the minimum upgradable version abort the action with an error before the
        // confirmation dialog is shown, and the job is created only after the user confirms.
        Collection<RemoteAgentServerMonitorConfiguration> selected_agents = getSelectedAgents();
        Shell shell = ((Control) e.widget).getShell();
        if (notifyReinstallationRequired(shell, selected_agents))
        {
            return;
        }
        if (!getConfirmation(shell, selected_agents))
        {
            return;
        }
        Job job = createUpgradeJob(selected_agents, shell);
        // Registers the job with the workbench progress dialog for this shell, then schedules it
        // to run in the background.
        PlatformUI.getWorkbench().getProgressService().showInDialog(shell, job);
        job.schedule();
    }

    private boolean notifyReinstallationRequired(
        Shell shell,
        Collection<RemoteAgentServerMonitorConfiguration> selected_agents)
    {
        // An agent whose version is below this minimum is listed in the error message; any one
        // such agent makes the method return true, which cancels the whole upgrade.
        EngineVersion reinstallation_required = SystemProperties.getInstance().getMinimumUpgradableAgentVersion();
        StringBuilder message_builder = new StringBuilder(100);
        int required_count = 0;
        for (RemoteAgentServerMonitorConfiguration agent : selected_agents)
        {
            // A result above zero means the minimum is newer than the agent, for example a minimum
            // of 4.0 against an agent at 3.9.
            if (reinstallation_required.compareTo(agent.getVersion()) > 0)
            {
                addBullet(message_builder, agent);
                ++required_count;
            }
        }
        if (required_count == 0)
        {
            return false;
        }
        MessageDialog.openError(
            shell,
            TextFactory.getText("AgentUpgrader.reinstall_required_title"),
            TextFactory.getText("AgentUpgrader.reinstall_required", message_builder));
        return true;
    }

    private boolean getConfirmation(
        Shell shell,
        Collection<RemoteAgentServerMonitorConfiguration> selected_agents)
    {
        StringBuilder message_builder = new StringBuilder(100);
        for (RemoteAgentServerMonitorConfiguration agent : selected_agents)
        {
            addBullet(message_builder, agent);
        }
        // Returns true only when the user presses OK; the message lists every selected agent with
        // its current version and names the local full version it will be raised to.
        return MessageDialog.openConfirm(
            shell,
            TextFactory.getText("AgentUpgrader.confirm_upgrade_title"),
            TextFactory.getText(
                "AgentUpgrader.confirm_upgrade",
                message_builder.toString(),
                SystemProperties.getInstance().getEngineVersion().getFullVersion(),
                IDialogConstants.OK_LABEL));
    }

    /**
     * Appends one formatted line per agent, with the host as argument {0} and the version as
     * argument {1} of the listing pattern.
     */
    private void addBullet(StringBuilder message_builder, RemoteAgentServerMonitorConfiguration agent)
    {
        message_builder.append(_bullet_entry.format(new Object[] {agent.getHost(), agent.getVersion()}));
    }

    /**
     * Built once per instance from the localized listing pattern and used by both dialogs.
     */
    private final MessageFormat _bullet_entry =
        new MessageFormat(TextFactory.getText("AgentUpgrader.confirm_upgrade_listing"));

    /**
     * Static, so a job can be built for any list of agents without a button or table; LONG
     * priority and the user flag make it a long-running job shown to the user rather than a hidden
     * system job.
     */
    public static Job createUpgradeJob(
        Collection<RemoteAgentServerMonitorConfiguration> selected_agents,
        Shell shell)
    {
        Job job = new BackgroundAgentUpgrader(selected_agents, shell);
        job.setPriority(Job.LONG);
        job.setSystem(false);
        job.setUser(true);
        return job;
    }
    
    /**
     * Forwards each byte delta of a transfer to the job monitor as work units, so one unit equals
     * one byte, and keeps a running total for the current agent.
     */
    static class TransferListener implements FileInputProgressListener
    {
        public TransferListener(IProgressMonitor monitor)
        {
            Assert.isNotNull(monitor);
            _monitor = monitor;
        }

        /* (non-Javadoc)
         * @see com.aldelix.io.FileInputProgressListener#bytesRead(int, int, long)
         */
        public void bytesRead(int bytes_delta, int total_in_batch, long total_bytes)
        {
            // The running total lets the caller credit the unused part of the per-agent budget
            // once the agent is finished.
            _work_reported += bytes_delta;
            _monitor.worked(bytes_delta);
        }

        public long _work_reported = 0L;
        private final IProgressMonitor _monitor;
    }
    
    /**
     * Job that performs the upgrade off the UI thread; its file list, byte budget and version file
     * are computed once in run and reused for every agent.
     */
    static class BackgroundAgentUpgrader extends Job
    {
        BackgroundAgentUpgrader(Collection<RemoteAgentServerMonitorConfiguration> selected_agents, Shell shell)
        {
            super(TextFactory.getText("AgentUpgrader.job_name"));
            _configurations = selected_agents;
            _shell = shell;
        }

        protected IStatus run(IProgressMonitor monitor)
        {
            try
            {
                // Sizing must finish first, because it fills the required file list, the per-agent
                // byte budget and the version file that upgradeAgents uses; an I/O failure here
                // ends the job with an error status before any agent is contacted.
                analyzeFileRequirements();
            }
            catch (IOException x)
            {
                return new Status(IStatus.ERROR, "com.dalvinia.wpicore", IStatus.ERROR,
                    TextFactory.getText("AgentUpgrader.initialization_failure"), x);
            }
            // Total work is the per-agent budget times the agent count, clamped to int range; for
            // example 3 agents at 1,000,000,000 bytes each give 3,000,000,000, which is capped to
            // 2,147,483,647.
            monitor.beginTask(
                TextFactory.getText("AgentUpgrader.task_name"),
                (int) Math.min(Integer.MAX_VALUE, _data_per_agent * _configurations.size()));
            return upgradeAgents(monitor);
        }

        private void analyzeFileRequirements() throws IOException
        {
            // The jar, then each application folder, then the version file all feed the same list
            // and byte total, so _data_per_agent is the byte count sent to an agent that holds
            // none of the files.
            analyzeFileRequirements(UtilsClasspath.JAR_FILE);
            Collection<SimpleFilePath> paths = getApplicationFoldersToSync();
            for (SimpleFilePath path : paths)
            {
                analyzeFileRequirements(path);
            }
            prepareVersionFile();
        }

        private void analyzeFileRequirements(SimpleFilePath path)
        {
            for (FileMetaInfo meta : FileMetaInfo.getInfoWithChildren(path, _filter))
            {
                // Every listed path is required, directories included, but only regular files add
                // their length to the byte budget.
                SimpleFilePath key = (SimpleFilePath) meta._path;
                _required_files.add(key);
                if (key.getFile().isFile())
                {
                    _data_per_agent += meta._length;
                }
            }
        }

        private void prepareVersionFile() throws IOException
        {
            // Writes the local engine version into a temporary file mapped to the version file
            // location, and counts its size because it is sent to every agent.
            _target_version = SystemProperties.getInstance().getEngineVersion();
            _version_file = new SerializableFile(new TempFilePath("wp_agent_version"), UtilsClasspath.VERSION_FILE);
            File file = _version_file.getFile();
            _target_version.saveTo(file);
            _data_per_agent += file.length();
        }

        private Collection<SimpleFilePath> getApplicationFoldersToSync()
        {
            return Arrays.asList(UtilsClasspath.UTILS_LIB_FOLDER, UtilsClasspath.CLASSES_FOLDER, SystemFileBase.CONFIG);
        }
        
        /**
         * Throws when the agent is busy; upgradeAgents catches this and records it as that agent's
         * failure without stopping the others.
         */
        private void upgradeAgent(RemoteAgentServerMonitorConfiguration config, TransferListener listener)
            throws IOException, NotBoundException
        {
            IAgentApplication agent_control = config.getApplicationControl();
            if (!agent_control.isIdle())
            {
                throw new IllegalStateException(TextFactory.getText("AgentUpgrader.agent_not_idle"));
            }
            // Asks the agent for metadata on its copies of the same folders, with the same filter
            // as the local scan.
            Collection<FileMetaInfo> child_meta =
                agent_control.getInfoWithChildren(getApplicationFoldersToSync(), _filter);
            // Copies the shared required list so removals for one agent do not affect the next;
            // paths the agent reports as matching are dropped and only the rest are sent.
            Set<SimpleFilePath> paths_to_update = new HashSet<SimpleFilePath>(_required_files);
            for (FileMetaInfo meta : child_meta)
            {
                if (meta.hasMatch())
                {
                    paths_to_update.remove(meta._path);
                }
            }
            // Each file reports its bytes through the listener, which advances the monitor while
            // the transfer runs.
            for (IFilePath path : paths_to_update)
            {
                SerializableFile file = new SerializableFile(path);
                file.setListener(listener);
                agent_control.sendFile(file);
            }
            // The version file is sent last, after all other files.
            _version_file.setListener(listener);
            agent_control.sendFile(_version_file);
            // Passes the agent a localized message naming the new full version.
            agent_control.out(TextFactory.getText("AgentUpgrader.upgraded_remote", _target_version.getFullVersion()));
        }

        private IStatus upgradeAgents(IProgressMonitor monitor)
        {
            // Collects one child status per agent, OK on success or ERROR with the cause on
            // failure, so the job result covers every host.
            MultiStatus status =
                new MultiStatus(
                    "com.dalvinia.wpicore",
                    MultiStatus.OK,
                    TextFactory.getText("AgentUpgrader.upgrade_failed_errors"),
                    null);
            int upgraded = 0;
            for (final RemoteAgentServerMonitorConfiguration config : _configurations)
            {
                // A fresh listener per agent, so its byte count starts at zero.
                TransferListener listener = new TransferListener(monitor);
                // Shows the current host as the subtask.
                monitor.subTask(config.getHost());
                try
                {
                    upgradeAgent(config, listener);
                    status.add(
                        new Status(
                            IStatus.OK,
                            "com.dalvinia.wpicore",
                            IStatus.OK,
                            TextFactory.getText("AgentUpgrader.upgraded", config.getHost()),
                            null));
                    ++upgraded;
                }
                catch (Exception x)
                {
                    // Any failure, such as a busy agent or a remote lookup error, is recorded for
                    // this host and the loop moves on to the next agent.
                    status.add(
                        new Status(
                            IStatus.ERROR,
                            "com.dalvinia.wpicore",
                            IStatus.OK,
                            TextFactory.getText("AgentUpgrader.upgrade_failed", config.getHost()),
                            x));
                }
                finally
                {
                    // Credits the rest of this agent's budget, so each agent advances the monitor
                    // by exactly _data_per_agent; with a 10,000,000-byte budget and 3,000,000
                    // bytes sent, 7,000,000 more units are reported here, also after a failure.
                    monitor.worked((int) (_data_per_agent - listener._work_reported));
                }
            }
            // The success dialog appears only when at least one agent was upgraded, and syncExec
            // opens it on the UI thread because the job runs on a worker thread.
            if (upgraded > 0)
            {
                final Integer upgrade_count = upgraded;
                _shell.getDisplay().syncExec(new Runnable()
                    {
                        public void run()
                        {
                            MessageDialog.openInformation(
                                _shell,
                                TextFactory.getText("AgentUpgrader.upgrade_success_title"),
                                TextFactory.getText("AgentUpgrader.upgrade_success", upgrade_count));
                        }
                    });
            }
            // Ends the task, then deletes the temporary version file once every agent has been
            // handled.
            monitor.done();
            _version_file.cleanupTemporaryFiles();
            return status;
        }

        /**
         * Paths shared by all agents, filled once by the sizing step.
         */
        private final Collection<SimpleFilePath> _required_files = new ArrayList<SimpleFilePath>(50);

        private EngineVersion _target_version = null;

        private SerializableFile _version_file = null;
        
        /**
         * Bytes one agent receives when it holds none of the files; kept as a long so large folder
         * sums do not overflow before the int clamp in run.
         */
        private long _data_per_agent = 0L;


        private final Collection<RemoteAgentServerMonitorConfiguration> _configurations;
        /**
         * Parent shell for the success dialog.
         */
        final Shell _shell;
        private FilenameFilter _filter;
    }
}
