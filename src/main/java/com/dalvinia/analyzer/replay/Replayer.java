/*
 * Replays one HTTP testcase or one stepped browser testcase with a single virtual user, and
 * records the run as a LoadtestResult. For HTTP testcases it also records a new replay testcase
 * attached to the original. setTestcase picks the repository and testcase. play() calls start()
 * when no user exists or after a stop; start() builds a one-entry load profile, the result, a
 * metrics accumulator and the user. The user then reports back through the VUEventListener
 * methods, and stop() closes the run in finish(). Replayer, factory and transaction listeners are
 * reached through method dispatchers; errors collect in a list that start() recreates for each
 * replay.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ListObserver;

/**
 * Replays tests.
 */
public class Replayer implements VUEventListener, RepositoryListener, TestcaseFactory {
	/**
	 * Private, so instances come only from getInstance or createTestReplayer.
	 */
	private Replayer() {

	}

	public boolean isPlaying() {
		return _playing;
	}

	public boolean isPaused() {
		return _paused;
	}

	public boolean isStopped() {
		return _stopped;
	}

	@Override
	public HTTPTestCase getCurrentTestcase() {
		// Null when not playing, and also null during a browser replay because startBrowserUser
		// clears the replay testcase.
		if (isPlaying()) {
			return getReplayTestcase();
		}
		return null;
	}

	@Override
	public void addFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.addTarget(listener);
	}

	@Override
	public void removeFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.removeTarget(listener);
	}

	/**
	 * The listener is told of the transactions of the replay.
	 */
	@Override
	public void addTransactionListener(TransactionListener listener) {
		_transaction_listeners.addTarget(listener);
	}

	@Override
	public void removeTransactionListener(TransactionListener listener) {
		_transaction_listeners.removeTarget(listener);
	}

	/**
	 * A browser testcase is diverted to startBrowserUser. Otherwise this resets the flags, names a
	 * new replay, builds profile, result, accumulator, user and testcase builder, and stamps one
	 * start time.
	 */
	private void start() throws IOException, ReplayValidationFailure {
		if (_debug_progress) {
			Debug.log.out("Replayer.start()");
		}
		if (_browser_testcase != null) {
			startBrowserUser();
			return;
		}
		// Validation runs first, so a ReplayValidationFailure leaves _playing, _stopped and the
		// previous replay's objects untouched.
		TestcasePreparation.prepareForReplay(_testcase);
		_playing = true;
		_stopped = false;
		String base_name = DateUtil.toTimeDateString(new Date()) + " " + TextFactory.getText("replay");
		// Example: if the base name and "base [2]" already exist, n tries 2 and then 3, giving
		// "base [3]".
		String name = base_name;
		// the first numbered name is " [2]"
		for (int n = 2; _testcase.replayExists(name); ++n) {
			name = base_name + " [" + n + "]";
		}
		_replay_testcase = new HTTPTestCase(name);
		_replay_testcase.setPageDurationGoal(_testcase.getDefaultPageDurationGoal());
		_replay = _testcase.addReplay(_replay_testcase);
		// -1 means no page completed yet; pageEnded raises it.
		_last_completed_page = -1;
		LoadProfileEntry entry = new LoadProfileEntry(_testcase);
		entry.setThinkTimeGenerator(_ttg);
		entry.setSpeed(_network_speed);
		// The single entry carries the testcase, the current think time generator and the network
		// speed.
		LoadProfile profile = LoadProfile.prepareSingleEntryProfile("replay profile", entry, getProvider()
				.getParameterSetProvider());
		profile.prepareForTest();
		_results = new LoadtestResult(profile);
		_replay.setResult(_results);
		UserContext user_context = entry.createUserContext(null);
		user_context.setReplayContext(new ReplayContext());
		// Play mode 1 is only provisional; play() overwrites it with _play_mode before the user
		// runs.
		user_context.setPlayMode(1);
		VUGroup loaded_vugroup = new VUGroup();
		loaded_vugroup.setFileContentProvider(UploadFileManager.findFileUsages(profile, _repository).loadContentProvider());
		_vugroup = loaded_vugroup;
		_accumulator = new VUMetricsAccumulator(new VUConfigurationData(_results), user_context.getReplayContext(), null);
		// each replay collects its errors in a list of its own
		_replay_errors = java.util.Collections.synchronizedList(new java.util.ArrayList<com.aldelix.util.Error>());
		// Registering here makes errorRecorded fill the fresh list created just above.
		_accumulator.addVUErrorListener(this);

		// A user state set by overrideUserStateImplementation stays in force for every later HTTP
		// replay until it is replaced.
		if (_overridden_user_state_implementation == null) {
			_vuser = new VirtualUser(_vugroup, user_context, getProvider(),
					_results.getDefinition().getTestSummaryDefinition()
							.getProfileEntryDefinitions().get(0), _accumulator);
		}
		else {
			_vuser = new VirtualUser(_vugroup, user_context, getProvider(),
					_results.getDefinition().getTestSummaryDefinition()
							.getProfileEntryDefinitions().get(0), _accumulator, _overridden_user_state_implementation);
		}
		_vuser.addVUEventListener(this);
		_vugroup._threads.setDaemon(true);
		_listener.aboutToStartReplay();
		// The cast holds because both branches above create a VirtualUser. stop() relies on this
		// builder being non-null for HTTP replays.
		_testcase_builder = new VUTestcaseBuilder((VirtualUser) _vuser, _replay_testcase, _replay.getReplayMap());
		// The result and the accumulator share one timestamp, so the sampled durations line up.
		long time = System.currentTimeMillis();
		_results.setStartTime(time);
		_accumulator.setStartTime(time);
		if (_debug_progress) {
			Debug.log.out("Replayer.start() - ready to replay testase " + name);
		}
		// Factory listeners hear of the new testcase only after the start times are set.
		_factory_listener.testcaseStarted(this, _replay_testcase);
	}

	/**
	 * Builds a fresh result and a browser user for the next play() of a browser testcase; the
	 * user keeps its replay with the testcase.
	 */
	private void startBrowserUser() {
		_playing = true;
		_stopped = false;
		// Clearing these makes getReplay and getCurrentTestcase return null for browser replays.
		_replay_testcase = null;
		_replay = null;
		LoadProfileEntry entry = new LoadProfileEntry(_browser_testcase);
		LoadProfile profile = LoadProfile.prepareSingleEntryProfile("replay profile", entry, getProvider()
				.getParameterSetProvider());
		profile.prepareForTest();
		_results = new LoadtestResult(profile);
		UserContext user_context = entry.createUserContext(null);
		user_context.setReplayContext(new ReplayContext());
		_vugroup = new VUGroup();
		_vugroup._threads.setDaemon(true);
		_accumulator = new VUMetricsAccumulator(new VUConfigurationData(_results), user_context.getReplayContext(), null);
		_replay_errors = java.util.Collections.synchronizedList(new java.util.ArrayList<com.aldelix.util.Error>());
		_accumulator.addVUErrorListener(this);
		// The browser user always gets the first available browser specification and the profile's
		// only entry definition.
		_vuser = new SteppedBrowserVirtualUser(_vugroup, _results.getDefinition()
				.getTestSummaryDefinition().getProfileEntryDefinitions().get(0),
				BrowserSpecification.getAvailableBrowserSpecifications().get(0), user_context, getProvider(), _accumulator);
		_vuser.addVUEventListener(this);
		_listener.aboutToStartReplay();
		long time = System.currentTimeMillis();
		_results.setStartTime(time);
		_accumulator.setStartTime(time);
	}

	/**
	 * Starts a fresh replay when stopped or before the first start; otherwise it continues with
	 * the same user. The think time generator and play mode are applied again on every call, so
	 * changes made between calls take effect.
	 */
	public void play() throws IOException, ReplayValidationFailure {
		if (_debug_progress) {
			Debug.log.out("Replayer.play()");
		}
		if (_stopped || _vuser == null) {
			start();
		}
		if (_fast_mode) {
			// Fast mode replaces think times with NoTTG without discarding _ttg.
			_vuser.getUserContext().setThinkTimeGenerator(new NoTTG());
		}
		else {
			_vuser.getUserContext().setThinkTimeGenerator(_ttg);
		}
		_vuser.getUserContext().setPlayMode(_play_mode);
		_vuser.play();
	}

	/**
	 * Only cuts short the current think time; the play mode is left as it is.
	 */
	public void resume() {
		if (_debug_progress) {
			Debug.log.out("Replayer.resume()");
		}
		_vuser.abortThinkTime();
	}

	public void pause() {
		if (_debug_progress) {
			Debug.log.out("Replayer.pause()");
		}
		// Mode 3 is set before the think time is aborted, so the user sees the pause mode as soon
		// as it wakes. _paused changes only when the user calls paused().
		_vuser.getUserContext().setPlayMode(3);
		_vuser.abortThinkTime();
	}

	public void requestStop() {
		if (_debug_progress) {
			Debug.log.out("Replayer.stop()");
		}
		// No-op when stopped or never started. Otherwise the stop is only initiated; the flags
		// change later, in finish().
		if (_stopped || _vuser == null) {
			return;
		}
		_vugroup.initiateStop();
	}

	/**
	 * Closes the result at end_time and adds one final sample of the accumulated metrics, covering
	 * the whole duration, to the result's metric sets. It then resets the flags and drops the
	 * user, group and builder, so the next play() starts over.
	 */
	private void finish(long end_time) {
		_results.setStopTime(end_time);
		VUSampler sampler = new VUSampler(_results.getDuration(), _accumulator);
		sampler.sampleNow(_results.getDuration()).addSamplesToMetricSets(_results.getMetricSetMap());
		_playing = false;
		_paused = false;
		_stopped = true;
		_vugroup = null;
		_vuser = null;
		if (_testcase_builder != null)
			_testcase_builder.getUpdater().dispose();
		_testcase_builder = null;
	}

	public void setFastMode(boolean state) {
		_fast_mode = state;
	}

	public boolean getFastMode() {
		return _fast_mode;
	}

	public IVirtualUser getVirtualUser() {
		return _vuser;
	}

	/**
	 * @param testcase an HTTP testcase, or a browser testcase (a SteppedTestcase)
	 */
	public void setTestcase(Repository repository, ITestcase testcase) {
		// The repository listener moves from the old repository to the new one; the same
		// repository is not registered twice.
		if (_repository != repository) {
			if (_repository != null) {
				_repository.removeRepositoryListener(this);
			}
			repository.addRepositoryListener(this);
		}
		if (_debug_progress) {
			Debug.log.out("Replayer.setTestcase() - " + repository.getFilePath() + " " + testcase.getName());
		}
		// Compared against whichever testcase is current. The provider is dropped and the
		// certificate datasets are reloaded only when the repository or the testcase actually
		// changes.
		if (repository != _repository || testcase != (_browser_testcase != null ? _browser_testcase : _testcase)) {
			_provider = null;
			//Configure client certificate realms
			ClientCertificateManager.getInstance().setDatasets(repository.getDatasetList());
		}
		_repository = repository;
		// At most one of these two fields is non-null; a testcase of any other type leaves both
		// null.
		_testcase = testcase instanceof HTTPTestCase ? (HTTPTestCase) testcase : null;
		_browser_testcase = testcase instanceof SteppedTestcase ? (SteppedTestcase) testcase : null;
	}

	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	public Repository getRepository() {
		return _repository;
	}

	public LoadtestResult getResult() {
		return _results;
	}

	/**
	 * Rebuilds when nothing is cached, when remembering dataset state is turned off (a new
	 * provider on every call), or when a dataset changed since the last rebuild.
	 */
	private ParameterProvider getProvider() {
		if (_provider == null || !SystemProperties.getInstance().isRememberDatasetStateEnabled()
				|| isProviderRefreshRequired()) {
			_provider = new ParameterProvider(new ParameterSetProvider(_repository.getDatasetList(), false));
			_last_provider_refresh = System.currentTimeMillis();
		}
		return _provider;
	}

	/**
	 * Example: rebuilt at 1000 and a dataset modified at 1500 gives true. An empty dataset list
	 * gives false.
	 */
	private boolean isProviderRefreshRequired() {
		Collection<DataSet> dataset_list = _repository.getDatasetList();
		Iterator<DataSet> dataset_it = dataset_list.iterator();
		while (dataset_it.hasNext()) {
			DataSet dataset = dataset_it.next();
			if (dataset.getLastModified() > _last_provider_refresh) {
				return true;
			}
		}
		return false;
	}

	public void resetParameterProvider() {
		_provider = null;
	}

	public HTTPTestCase getReplayTestcase() {
		return _replay_testcase;
	}

	public HTTPTestCaseReplay getReplay() {
		return _replay;
	}

	public boolean isThinking() {
		// Without a user nothing can be thinking.
		if (_vuser == null) {
			return false;
		}
		return _vuser.isThinking();
	}

	//------ listener code -----------------------------------------

	public void addReplayerListener(ReplayerListener listener) {
		_listener_manger.addTarget(listener);
	}

	public void removeReplayerListener(ReplayerListener listener) {
		_listener_manger.removeTarget(listener);
	}

	@Override
	public void started() {
		// Called by the user when it starts or resumes; it clears the pause flag before telling
		// listeners.
		if (_debug_progress) {
			Debug.log.out("Replayer.started()");
		}
		_paused = false;
		_listener.replayStarted();
	}

	@Override
	public void paused() {
		if (_debug_progress) {
			Debug.log.out("Replayer.paused()");
		}
		_paused = true;
		_listener.replayPaused();
	}

	@Override
	public void stop() {
		if (_debug_progress) {
			Debug.log.out("Replayer.stopped()");
		}
		final long end_time = System.currentTimeMillis();
		// Unhooking first keeps later events from this user away from the replayer.
		_vuser.removeVUEventListener(this);
		// a browser user builds no replay testcase
		if (_testcase_builder == null) {
			finish(end_time);
			_listener.replayStopped();
			return;
		}
		// For HTTP replays, finish runs on the updater thread after every pending testcase update.
		// The result is therefore closed, and testcaseCompleted fired, only once the replay
		// testcase holds all its pages.
		_testcase_builder.getUpdater().scheduleUpdate(new TestcaseUpdate(null) {
			@Override
			public void update(HTTPTestCase testcase) {
				finish(end_time);
				_factory_listener.testcaseCompleted(Replayer.this, testcase);
				_listener.replayStopped();
			}
		});
	}

	@Override
	public void thinking(boolean is_thinking) {
		_listener.isThinking(is_thinking);
	}

	@Override
	public void pageEnded(Object id, boolean complete) {
		if (_debug_progress) {
			Debug.log.out("Replayer.pageEnded()");
		}
		// The virtual user identifies a page by its index; a browser user, by its step.
		if (!(id instanceof Number)) {
			return;
		}
		int page_number = ((Number) id).intValue();
		// Keeps the highest index even when pages end out of order: with 4 recorded, page 2 ending
		// leaves it at 4, but listeners still hear of page 2.
		_last_completed_page = Math.max(page_number, _last_completed_page);
		_listener.pageCompleted(page_number);
	}

	@Override
	public void bcStarted() {}

	@Override
	public void loopStarted() {}

	@Override
	public void loopEnded(boolean force_stop) {}

	@Override
	public void pageStarted(Object id) {}

	@Override
	public void errorRecorded(com.aldelix.util.Error error) {
		// Goes into the current replay's synchronized list; a list handed out before the last
		// start keeps only that earlier replay's errors.
		_replay_errors.add(error);
	}

	/**
	 * @return the errors recorded so far by the current (or last) replay; the list grows while that replay runs
	 */
	public List<com.aldelix.util.Error> getReplayErrors() {
		return _replay_errors;
	}

	@Override
	public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		// Each transaction event is forwarded unchanged to all registered TransactionListeners
		// through the dispatcher proxy.
		_transaction_listener.requestStarted(transaction, connection);
	}

	@Override
	public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		_transaction_listener.requestCompleted(transaction, connection);
	}

	@Override
	public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		_transaction_listener.responseStarted(transaction, connection);
	}

	@Override
	public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		_transaction_listener.responseCompleted(transaction, connection);
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler connection) {
		_transaction_listener.transactionRestartedForCAN(transaction, connection);
	}

	@Override
	public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler connection,
			com.aldelix.util.Error error) {
		_transaction_listener.transactionFailure(transaction, connection, error);
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler c) {}

	@Override
	public void connectionOpened(ChannelConnectionHandler c) {
		if (_debug_progress) {
			Debug.log.out("Replayer.connectionOpened()");
		}
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler c, com.aldelix.util.Error e) {
		if (_debug_progress) {
			Debug.log.out("Replayer.connectionClosed()");
		}
	}

	@Override
	public void bcEnded(boolean terminated) {
		if (_debug_progress) {
			Debug.log.out("Replayer.bcEnded()");
		}
		// The end of the user's business case asks for a stop, the same way requestStop does.
		requestStop();
	}

	public void setPlayMode(int mode) {
		// Takes effect on the next play().
		_play_mode = mode;
	}

	public void setNetworkSpeed(NetworkSpeedSetting speed) {
		// The speed is stored for the next HTTP start, which passes it through the profile entry,
		// and is applied at once to a running user's incoming bandwidth.
		_network_speed = speed;
		if (_vuser != null) {
			_vuser.getUserContext().getNetworkContext().setIncomingBandwidthLimit(_network_speed);
		}
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator ttg) {
		// Used by the next play() unless fast mode is on, and by the next HTTP start's profile
		// entry.
		_ttg = ttg;
	}

	public void overrideUserStateImplementation(UserState uah) {
		// Read only when an HTTP replay starts; browser users do not use it.
		_overridden_user_state_implementation = uah;
	}

	public int getLastCompletedPage() {
		return _last_completed_page;
	}

	//Test support ------------------------------------

	public static Replayer createTestReplayer() {
		// A separate instance, not the singleton, with no repository-list observer attached.
		return new Replayer();
	}

	@Override
	public void itemAdded(Repository repository, Object context) {
		// Adding or removing a dataset drops the cached provider, so the next getProvider rebuilds
		// it.
		if (context instanceof DataSet) {
			resetParameterProvider();
		}
	}

	@Override
	public void itemRemoved(Repository repository, Object context) {
		if (context instanceof DataSet) {
			resetParameterProvider();
		}
	}

	//------ DATA --------------------------------------------
	/** The replayer listener manager */
	private MethodDispatcher _listener_manger = new MethodDispatcher(ReplayerListener.class);
	/** The replayer listener */
	protected ReplayerListener _listener = (ReplayerListener) MethodDispatcher.getImplementation(_listener_manger);
	/** The testcase factory listeners */
	private final MethodDispatcher _factory_listeners = new ConcurrentMethodDispatcher(TestcaseFactoryListener.class);
	/** The testcase factory listener */
	private final TestcaseFactoryListener _factory_listener = (TestcaseFactoryListener) MethodDispatcher
			.getImplementation(_factory_listeners);
	/** The transaction listeners */
	private final MethodDispatcher _transaction_listeners = new ConcurrentMethodDispatcher(TransactionListener.class);
	/**
	 * Proxy through which every transaction callback reaches all registered listeners.
	 */
	private final TransactionListener _transaction_listener = (TransactionListener) MethodDispatcher
			.getImplementation(_transaction_listeners);
	/**
	 * Volatile because the repository-list observer set up in getInstance clears it.
	 */
	volatile Repository _repository;
	private HTTPTestCase _testcase;
	private SteppedTestcase _browser_testcase;
	private HTTPTestCase _replay_testcase;
	private HTTPTestCaseReplay _replay;
	private NetworkSpeedSetting _network_speed = NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting();
	private ThinkTimeGenerator _ttg = ThinkTimeGenerator.getDefaultGenerator();
	/**
	 * start() and startBrowserUser set playing and clear stopped; finish() reverses both. Paused
	 * follows the user's started and paused callbacks.
	 */
	volatile boolean _playing = false;
	volatile boolean _paused = false;
	volatile boolean _stopped = false;
	private boolean _fast_mode = false;
	private int _last_completed_page = -1;
	/**
	 * Defaults to the same mode value that pause() sets.
	 */
	private int _play_mode = 3;
	private LoadtestResult _results;
	/**
	 * Null before the first start and after finish; play() and requestStop() use this to decide
	 * whether a replay exists.
	 */
	private IVirtualUser _vuser = null;
	VUGroup _vugroup = null;
	private UserState _overridden_user_state_implementation = null;

	//Singleton support ----------------------------------------------
	private static Replayer REPLAYER_INSTANCE = null;
	/**
	 * Cached parameter provider, rebuilt by getProvider under the conditions it checks.
	 */
	private ParameterProvider _provider;
	/**
	 * Time of the last rebuild, compared with the datasets' last-modified times.
	 */
	private long _last_provider_refresh;

	/**
	 * Synchronized lazy creation, so the instance and its repository-list observer are created
	 * once.
	 */
	public synchronized static Replayer getInstance() {
		if (REPLAYER_INSTANCE == null) {
			REPLAYER_INSTANCE = new Replayer();
			RepositoryManager.getInstance().getRepositoryList().addObserver(new ListObserver() {
				@Override
				public void elementsAdded(List list, int start_index, int end_index) {}

				@Override
				public void elementsRemoved(List list, Collection elements) {}

				@Override
				public void elementsRetained(List list, Collection elements) {}

				@Override
				public void elementRemoved(List list, Object element, int index) {
					// When the replayer's repository leaves the list, the reference is forgotten
					// and a stop is requested.
					if (element == REPLAYER_INSTANCE._repository) {
						REPLAYER_INSTANCE._repository = null;
						REPLAYER_INSTANCE.requestStop();
					}
				}

				@Override
				public void elementReplaced(List list, int index) {}

				@Override
				public void elementsRemoved(List list) {}

				@Override
				public void error(List list, String message, int index) {}
			});
		}
		return REPLAYER_INSTANCE;
	}

	/**
	 * Read once from the debug properties when the class loads.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("Replayer.progress");
	/**
	 * Set only for HTTP replays and cleared in finish(); stop() branches on it.
	 */
	private VUTestcaseBuilder _testcase_builder;
	private VUMetricsAccumulator _accumulator;
	/**
	 * Starts non-null, so getReplayErrors returns an empty list before the first replay.
	 */
	private List<com.aldelix.util.Error> _replay_errors = java.util.Collections.synchronizedList(new java.util.ArrayList<com.aldelix.util.Error>());
}
