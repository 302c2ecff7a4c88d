/*
 * Runs the setup wizard as a single state machine, with at most one running flow held in the
 * static instance. startWithData builds a flow whose constructor queues a list of step objects for
 * its mode and then moves Forward. Each StateFrame holds the history, the current step and the
 * pending steps, and moveToState walks these lists, asking each step whether it accepts the move.
 * Bus events reach the active step through accept, and steps write the shared SetupContext through
 * setters guarded by requireCurrentState, which depends on stateStack being pushed around every
 * call into a step. When no step accepts a move, handleNoTransition either ends the flow through
 * complete (saving products in some modes) or offers the cancel dialog.
 */
package com.miraro.connected.setup;

import android.os.Handler;
import android.view.View;

import app.auth.AmazonAuthManager;
import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.colors.ProductType;
import app.dialog.BaseDialog;
import app.dialog.ProductSetupCompleteDialog;
import app.dialog.TwoButtonDialog;
import app.eventbus.Dispatcher;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;
import app.events.AppEvent;
import app.events.HomeEvent;
import app.screen.BaseScreen;

import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.DimmerConfig;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.InstantSwitch;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.OutletTop;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.device.Thermostat;
import com.miraro.connected.energy.PlaceAddress;
import com.miraro.connected.instant_switch.ProductContext;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.PermissionHelper;
import com.miraro.connected.product.FragmentEditProduct;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.voice.VoiceAccessoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class SetupFlow implements Filter
{
	/**
	 * Appends steps to the top frame's pending list in the order Forward moves will try them; it
	 * never replaces what is already there, so steps queued while others are pending run after
	 * those. Any stage event without a case, such as the AfterScan_ ones, reaches the throw at the
	 * end.
	 */
	private synchronized void queueStates( StageEvent event )
	{
		StateFrame frame = topFrame();

		switch ( event )
		{
			case InitialWelcomeHome:
				frame.pendingStates.add( new WelcomeSetup( this ) );
				frame.pendingStates.add( new LocationPermissionStep( this ) );

				// The Bluetooth permission step is only added when the helper reports S or later;
				// on older systems the flow goes straight from location permission to
				// BluetoothStep.
				if ( PermissionHelper.getInstance().isSOrLater() )
					frame.pendingStates.add( new BluetoothPermissionSetup( this ) );

				frame.pendingStates.add( new BluetoothStep( this ) );

				frame.pendingStates.add( new WifiStep( this ) );

				frame.pendingStates.add( new WifiFrequencyStep( this ) );

				frame.pendingStates.add( new HomeSyncSetup( this ) );

				break;

			case AddProduct:
				frame.pendingStates.add( new SetupDialogsStep( this ) );

				frame.pendingStates.add( new DeviceTypeStep( this ) );

				frame.pendingStates.add( new TutorialSetup( this ) );

				frame.pendingStates.add( new SetupModeSetup( this ) );

				frame.pendingStates.add( new PairingTutorialSetup( this, PairingTutorialSetup.PairingStep.PairPrimary ) );

				frame.pendingStates.add( new PairingTutorialSetup( this, PairingTutorialSetup.PairingStep.PairSecondary ) );

				frame.pendingStates.add( new PairingTutorialSetup( this, PairingTutorialSetup.PairingStep.AddToNetwork ) );

				frame.pendingStates.add( new LookingForProductsStep( this ) );

				break;

			case SyncFromSettings:
				frame.pendingStates.add( new HomeSyncSetup( this ) );

				break;

			case TrimmingOnly:
				frame.pendingStates.add( new DimLevelSetupFlow( this ) );

				break;

			case HomeLocationOnly:
				frame.pendingStates.add( new EnableLocationStep( this ) );

				frame.pendingStates.add( new HomeLocationSetup( this ) );

				break;

			case ReWacIndividualProduct:
				frame.pendingStates.add( new WifiConnectFlow( this ) );

				frame.pendingStates.add( new WifiNetworkStep( this ) );

				break;

			case HomeWifiMigration:
				frame.pendingStates.add( new WifiMigrationSetup( this ) );

				frame.pendingStates.add( new WifiConnectFlow( this, true ) );

				frame.pendingStates.add( new WifiNetworkStep( this ) );

				break;

			// Both events queue the same list. In SyncFromSettings mode they add nothing, so
			// unless steps are already pending, the next Forward move finds no step and
			// handleNoTransition completes the flow, since that mode is neither InitialSetup nor
			// AddProduct.
			case AfterSyncDeclined:
			case AfterSyncAccountSetup:
				if ( setupMode == SetupMode.SyncFromSettings ) break;

				frame.pendingStates.add( new HomeLocationSetup( this ) );

				frame.pendingStates.add( new SetupDialogsStep( this ) );

				frame.pendingStates.add( new ProductChoiceStep( this ) );

				frame.pendingStates.add( new DeviceTypeStep( this ) );

				frame.pendingStates.add( new TutorialSetup( this ) );

				frame.pendingStates.add( new SetupModeSetup( this ) );

				frame.pendingStates.add( new PairingTutorialSetup( this, PairingTutorialSetup.PairingStep.PairPrimary ) );

				frame.pendingStates.add( new PairingTutorialSetup( this, PairingTutorialSetup.PairingStep.PairSecondary ) );

				frame.pendingStates.add( new PairingTutorialSetup( this, PairingTutorialSetup.PairingStep.AddToNetwork ) );

				frame.pendingStates.add( new LookingForProductsStep( this ) );

				break;

			case AfterSyncAccepted:
				frame.pendingStates.add( new SyncFlow( this ) );

				break;

			case AfterSyncDataLoaded:
				frame.pendingStates.add( new HomeLocationSetup( this ) );

				frame.pendingStates.add( new CustomPhotosStep( this ) );

				break;

			// Re-connection and migration flows add nothing here. Every other mode gets the
			// firmware step followed by the per-product steps from queueProductStates, so the
			// firmware update always comes before naming.
			case AfterProductWACd:
				if ( setupMode != SetupMode.ReWacIndividualProduct && setupMode != SetupMode.HomeWifiMigration )
				{
					frame.pendingStates.add( new FirmwareUpdateController( this ) );

					queueProductStates();
				}

				break;

			// An InstantSwitch primary product gets the location and master-choice steps. Any
			// other product gets PairAndConnectStep, and for that path context.primaryDevice must
			// be non-null because hasPaired is called on it.
			case ConnectToHardwareDevice:
				AbstractDevice primaryProduct = context.primaryProduct;
				ProductDevice device = context.primaryDevice;

				if (primaryProduct != null && primaryProduct instanceof InstantSwitch )
				{
					frame.pendingStates.add( new GoToLocationStep( this ) );
					frame.pendingStates.add( new ChooseMasterSetup( this ) );
				}
				else if (!device.hasPaired())
				{
					frame.pendingStates.add( new PairAndConnectStep( this ) );
				}
				else
				{
					frame.pendingStates.add( new PairAndConnectStep( this ) );
				}

				break;

			case InstantSwitchSetupComplete:
				frame.pendingStates.add( new SetupCompleteStep( this ) );

				break;

			case InstantSwitchChangePrimary:
				frame.pendingStates.add( new ChangePrimarySetup( this ) );

				frame.pendingStates.add( new ChooseMasterSetup( this ) );

				break;

			case RegistrationOnly:
				frame.pendingStates.add( new RegistrationStep( this ) );

				break;

			default:

				throw new RuntimeException( "Tried to queue states for an unhandled stage " + event );
		}
	}

	private synchronized void onFrameChanged()
	{
	}

	/**
	 * Drops every frame, together with its history and pending steps, and leaves one empty base
	 * frame. It does not call exit on the current step, so complete and cancelSetup exit the
	 * active step first.
	 */
	private synchronized void resetFrames()
	{
		frames.clear();
		frames.add( new StateFrame() );
	}

	public static synchronized void start( SetupMode mode )
	{
		startWithData( mode, null );
	}

	/**
	 * A flow that is still running is replaced, not kept. RegistrationOnly, ReWacIndividualProduct
	 * and TrimmingOnly require data to be an AbstractDevice or null. InstantSwitchChangePrimary
	 * requires a non-null SecondaryStatus, which is dereferenced. Any other mode throws.
	 */
	public static synchronized void startWithData( SetupMode mode, Object data )
	{
		// A finished flow is simply dropped. A flow that is still running is completed without
		// saving before the new one is built, so the new flow always replaces it.
		if ( instance != null )
		{
			if ( instance.finished ) instance = null;

			else
			{
				Logger.log( "Attempted to start a new setup when one was already running!  Ignoring" );

				instance.complete( false );
			}
		}

		switch ( mode )
		{
			case RegistrationOnly:
			case ReWacIndividualProduct:
				instance = new SetupFlow( mode, (AbstractDevice) data );

				break;

			case InitialSetup:
			case AddProduct:
			case SyncFromSettings:
			case HomeLocationOnly:
			case HomeWifiMigration:
				instance = new SetupFlow( mode );

				break;

			case TrimmingOnly:
				instance = new SetupFlow( mode, (AbstractDevice) data );

				break;

			case InstantSwitchChangePrimary:
				// This path uses the SecondaryStatus constructor, which builds the instant-switch
				// route from the status before any step is queued.
				instance = new SetupFlow( mode, (SecondaryStatusFeature.SecondaryStatus) data );

				break;

			default:

				throw new RuntimeException( "Tried to start a setup state machine with an unsupported " +
																	  "context: " + mode );
		}

		//In case we've finished already
		if ( instance.finished ) instance = null;
	}

	/**
	 * Commits the products gathered in the context into the current home inside one batch. Null
	 * and InstantSwitch entries are skipped. Every other product has its state refreshed, is added
	 * to the device manager and is put into a Room group. For example, with a room name of
	 * "Kitchen" and two outlets, both go into the "Kitchen" group; with an empty or null name,
	 * both go into the group named by the unassigned string resource.
	 */
	private synchronized void saveAllProducts()
	{
		List<AbstractDevice> products = context.getProducts();
		DeviceManager deviceManager = DeviceManager.getInstance();
		DeviceRegistry deviceRegistry = DeviceRegistry.getInstance();
		Home home = deviceRegistry.getCurrentHome();

		home.beginBatch();

		for ( AbstractDevice product : products )
		{
			String roomName = context.getRoomName();
			DeviceGroup group = null;

			if ( product == null || product instanceof InstantSwitch ) continue;

			product.getConnection().refreshState();

			deviceManager.addDevice( product );

			if ( roomName != null && !roomName.equals( "" ) )
			{
				group = home.getOrCreateGroup( roomName, GroupType.Room );
				group.addDevice( product );
			}

			else
			{
				group = home.getOrCreateGroup( AppUtils.getAppString( R.string.unassigned ), GroupType.Room );
				group.addDevice( product );
			}

			if ( product instanceof Thermostat )
			{
				// Every schedule in stateByDevice is merged into the thermostat's manager,
				// whatever its key type, and the result is written once after the loop.
				List<ScheduleManager.Schedule> schedules = new ArrayList<>();
				schedules.addAll( context.getStateByDevice().values() );

				ScheduleManager manager = product.getScheduleManager();

				for ( ScheduleManager.Schedule schedule : schedules )
					manager.addOrMerge( schedule );

				manager.writeSchedule();
			}

			// Products paired over Wi-Fi get a scheduling-restriction event carrying the product,
			// posted 500 ms later.
			if ( product.getConnection().hasWifiPairing() )
				EventBus.getInstance().postDelayed( DeviceEvent.SHOW_SCHEDULING_RESTRICTED_PAIRING, 500L, product );

			EventBus.getInstance().postWithArgs( HomeEvent.PRODUCT_ADDED_TO_ROOM,
												 product, group );
		}

		// Voice pairing runs only when authorized and looks only at the first product. If that
		// product is an OutletTop, the whole list is paired together; otherwise only the first
		// product is paired and logged.
		if ( AmazonAuthManager.getInstance().isAuthorized() && !products.isEmpty() )
		{
			AbstractDevice product = products.get( 0 );

			if ( product instanceof OutletTop )
				VoiceAccessoryManager.getInstance().pairAccessories( products, deviceManager );

			else
				VoiceAccessoryManager.getInstance().pairAccessory( product, deviceManager );

			AnalyticsLogger.logSwitchProduct( product );
		}

		// endBatch comes after the voice pairing, so the batch spans the room changes and that
		// pairing. Marking the data valid afterwards makes isHubConnected return true.
		home.endBatch();

		deviceRegistry.setDataValid( true );

		home.markDirty();

		SyncManager.getInstance().sync( null, true );
	}

	/**
	 * Queue order: the outlet step (Outlet type only), then a name and a photo step for each
	 * product in list order, then the room name step, the thermostat schedule (Thermostat only),
	 * the dim-level steps when the primary device has a DimmerConfig component, and registration
	 * last. For an Outlet with products P1 and P2 the queue is OutletSetupStep, Name(P1),
	 * Photo(P1), Name(P2), Photo(P2), RoomNameController, RegistrationStep. primaryDevice must be
	 * non-null here.
	 */
	private synchronized void queueProductStates()
	{
		ProductType productType = context.getProductType();
		StateFrame frame = topFrame();

		if ( productType == ProductType.Outlet )
			frame.pendingStates.add( new OutletSetupStep( this ) );

		for ( AbstractDevice product : context.getProducts() )
		{
			frame.pendingStates.add( new NameProductStep( this, product ) );
			frame.pendingStates.add( new PhotoSelectStep( this, product ) );
		}

		frame.pendingStates.add( new RoomNameController( this ) );

		if ( productType == ProductType.Thermostat )
			frame.pendingStates.add( new ThermostatScheduleSetup( this ) );

		//Device-dependent sub-setups
		if ( context.primaryDevice.getComponent( DimmerConfig.class ) != null )
			frame.pendingStates.add( new DimLevelSetupFlow( this ) );

		frame.pendingStates.add( new RegistrationStep( this ) );
	}

	/**
	 * Reached when a Backward move finds no earlier step. InitialSetup always asks for
	 * confirmation. AddProduct asks only when the active step has a screen, and otherwise ends at
	 * once. Every other mode ends without saving.
	 */
	private synchronized void finishSetup()
	{
		switch ( setupMode )
		{
			case InitialSetup:
				showCancelDialog();

				break;

			case AddProduct:

				SetupState state = activeState();

				if ( state == null || state.getScreen() == null )
					complete( false );

				else
					showCancelDialog();

				break;

			case SyncFromSettings:
			case TrimmingOnly:
			case HomeLocationOnly:
			case InstantSwitchChangePrimary:
			case RegistrationOnly:
			case ReWacIndividualProduct:
			case HomeWifiMigration:

				complete( false );

				break;

			default:

				throw new RuntimeException( "FIXME - Missing case" );
		}
	}

	/**
	 * Passes when the step at the top of stateStack is the active step, or when that step is
	 * inside runTransition. While no step is active, as in the constructor before the first move,
	 * both sides are null and the check passes. It returns true or throws, so the callers' early
	 * return never fires.
	 */
	private synchronized boolean requireCurrentState()
	{
		if ( ( currentState() != activeState() ) && !currentState().inTransition )
			throw new RuntimeException( "Illegal function call outside of execIfCurrent() block" );

		return true;
	}

	private synchronized void moveInDirection( Direction direction )
	{
		moveToState( direction, null );
	}

	/**
	 * The walk works on a copy of the top frame, so a move that no step accepts leaves the live
	 * frame unchanged and the old step current. Forward: the old step goes into history unless it
	 * is terminal, a given step is tried first, and pending steps are removed and asked in order;
	 * steps that decline go into history unless terminal. For example, with pending [A, B, C], if
	 * A declines and B accepts, history gains A, B becomes current and pending is [C].
	 */
	private synchronized void moveToState( Direction direction, SetupState givenState )
	{
		StateFrame oldFrame = topFrame();
		StateFrame candidateFrame = new StateFrame( oldFrame );
		SetupState oldState = oldFrame.currentState;
		SetupState currentState = null;
		BaseScreen oldScreen = null;

		switch ( direction )
		{
			case Forward:
				if ( oldState != null && !oldState.flags.isTerminal() )
					candidateFrame.previousStates.add( oldState );

				if ( givenState != null )
					candidateFrame.pendingStates.add( 0, givenState );

				for ( Iterator<SetupState> iterator = candidateFrame.pendingStates.iterator(); iterator.hasNext(); )
				{
					SetupState candidateState = iterator.next();

					iterator.remove();

					if ( candidateState.runTransition( direction ) )
					{
						currentState = candidateState;

						break;
					}

					if ( candidateState.flags.clearsForwardStack )
						candidateFrame.previousStates.clear();

					if ( candidateState.flags.clearsBackStack )
						candidateFrame.pendingStates.clear();

					if ( !candidateState.flags.isTerminal() ) candidateFrame.previousStates.add( candidateState );
				}

				//We have no further state to move to
				if ( currentState == null )
				{
					handleNoTransition( direction );

					return;
				}

				break;

			// Backward: the old step returns to the front of pending, a given step is appended to
			// history so it is tried first, and history is walked from newest to oldest. Steps
			// flagged blocksBackward are passed over without being asked. For example, with
			// history [A, L], where L is a Loading step, and current C: C and then L move to
			// pending, giving [L, C], and A is asked. A later Forward move offers L again.
			case Backward:
				if ( oldState != null && !oldState.flags.isTerminal() )
					candidateFrame.pendingStates.add( 0, oldState );

				if ( givenState != null )
					candidateFrame.previousStates.add( givenState );

				for ( int i = candidateFrame.previousStates.size() - 1; i >= 0; --i )
				{
					SetupState candidateState = candidateFrame.previousStates.get( i );

					candidateFrame.previousStates.remove( i );

					if ( !candidateState.flags.blocksBackward &&
						 candidateState.runTransition( Direction.Backward ) )
					{
						currentState = candidateState;

						break;
					}

					if ( candidateState.flags.clearsForwardStack )
						candidateFrame.previousStates.clear();

					if ( candidateState.flags.clearsBackStack )
						candidateFrame.pendingStates.clear();

					if ( !candidateState.flags.isTerminal() )
						candidateFrame.pendingStates.add( 0, candidateState );
				}

				if ( currentState == null )
				{
					handleNoTransition( direction );

					return;
				}

				break;

			// Down pops the top frame and returns to the step that was current beneath it, without
			// calling runTransition; with only one frame it does nothing. Up pushes a new frame
			// whose only step is the given one, which must be non-null.
			case Down:
				candidateFrame = null;

				if ( frames.size() < 2 )
					return;

				frames.remove( frames.size() - 1 );

				oldFrame = topFrame();
				currentState = oldFrame.currentState;

				break;

			case Up:

				//Don't use interim frame data
				candidateFrame = null;
				oldFrame = new StateFrame();
				oldFrame.currentState = givenState;
				currentState = givenState;

				this.frames.add( oldFrame );

				break;

			default:
				currentState = null;

				break;
		}

		//gotta maintain the live reference in case our frames array has shifted since this method began
		if ( candidateFrame != null && candidateFrame != oldFrame )
		{
			oldFrame.previousStates = candidateFrame.previousStates;
			oldFrame.currentState = candidateFrame.currentState;
			oldFrame.pendingStates = candidateFrame.pendingStates;
		}

		// The old step is exited and its screen read before clearing, so the code below knows
		// whether a screen was showing. On Up the screen is kept, because that step stays
		// underneath.
		if ( oldState != null )
		{
			oldState.exit();

			oldScreen = oldState.getScreen();

			if ( direction != Direction.Up )
				oldState.clearScreen();

			oldFrame.currentState = null;
		}

		// The new step's flags then act on the live frame: clearsBackStack empties pending and
		// clearsForwardStack empties history. For example, the Failed preset clears pending and is
		// terminal, so a later Forward move from it finds nothing and ends the flow.
		oldFrame.currentState = currentState;

		if ( currentState.flags.clearsBackStack )
			oldFrame.pendingStates.clear();

		if ( currentState.flags.clearsForwardStack )
			oldFrame.previousStates.clear();

		// onStart runs before the screen is read, so the screen shown is whatever getScreen
		// returns once onStart has finished.
		currentState.onStart();

		NavigationController nav = NavigationController.getInstance();
		BaseScreen nextScreen = currentState.getScreen();

		// If both an old and a new screen exist, the animation follows the direction. If only a
		// new screen exists, InitialSetup replaces the root and the other modes overlap it. A Down
		// move with no old screen shows nothing.
		if ( nextScreen != null && oldScreen != null )
		{
			nav.resetTimers();

			switch ( direction )
			{
				case Forward:
					nav.showFragmentSlideForward( nextScreen );

					break;

				case Backward:
					nav.showFragmentSlideBack( nextScreen );

					break;

				case Up:
					nav.showFragmentOverlap( nextScreen );

					break;

				case Down:
					nav.popOverlapFragment();

					break;

				default:
			}
		}

		else if ( nextScreen != null &&
				  direction != Direction.Down )
		{
			switch ( setupMode )
			{
				case InitialSetup:
					nav.replaceRootFragment( nextScreen );
					break;

				case ReWacIndividualProduct:
				case HomeWifiMigration:
				case SyncFromSettings:
				case TrimmingOnly:
				case HomeLocationOnly:
				case InstantSwitchChangePrimary:
				case AddProduct:
				case RegistrationOnly:
					nav.showFragmentOverlap( nextScreen );
					break;

				default:
					throw new RuntimeException( "FIXME - Missing case" );
			}
		}

		//Push the state so that calls it makes from onEnter() pass requireCurrentState()
		try
		{
			stateStack.push( currentState );
			currentState.onEnter();
		}
		finally
		{
			stateStack.pop();
		}

		onFrameChanged();
	}

	/**
	 * Backward goes to finishSetup. Forward completes at once, saving products in InitialSetup and
	 * AddProduct, when the phase is Loaded or Setup, the product type is InstantSwitch, or the
	 * mode is neither InitialSetup nor AddProduct. Otherwise it builds the completion dialog and
	 * sets a 1500 ms deadline. Whichever comes first then calls complete(true): the posted
	 * onDelayElapsed, or an event reaching accept after the deadline.
	 */
	private synchronized void handleNoTransition( Direction direction )
	{
		switch ( direction )
		{
			case Backward:
				finishSetup();

				break;

			case Forward:
					if ( this.context.getPhase() == SetupPhase.Loaded ||
							this.context.getPhase() == SetupPhase.Setup ||
							this.context.getProductType() == ProductType.InstantSwitch ||
							       ( setupMode != SetupMode.InitialSetup && setupMode != SetupMode.AddProduct ) )
                        complete( true );

					else
					{
						// While delayUntil is set, activeState returns null, so steps get no
						// events, dispatches or execIfCurrent calls during the wait.
						delayUntil = System.currentTimeMillis() + 1500;
						progressDialog = new ProductSetupCompleteDialog(
								ActivityMain.getCurrentContext() );
						progressDialog.getWindow().getAttributes().dimAmount = 0.85f;


						new Handler().postDelayed( () -> onDelayElapsed(), 1500 );
					}

                break;


			default:
		}
	}

	/**
	 * Clears the static instance so a new flow can start, and clears delayUntil so that
	 * activeState below returns the real step again. The boolean decides whether InitialSetup and
	 * AddProduct save products, and whether InstantSwitchChangePrimary pops back to the edit
	 * screen. After the mode-specific work, the active step is exited, the frames are reset, the
	 * flow leaves the bus, the dialog is dismissed and finished is set.
	 */
	private synchronized void complete( boolean showProgressDialog )
	{
		if ( instance == this ) instance = null;

		delayUntil = null;

		NavigationController nav = NavigationController.getInstance();
		nav.resetTimers();
		boolean popOverlap = false;

		switch ( setupMode )
		{
			case InitialSetup:

				if ( showProgressDialog ) saveAllProducts();

				nav.replaceRootFragment( FragmentHome.newInstance() );

				break;

			case AddProduct:

				if ( showProgressDialog ) saveAllProducts();

				nav.returnToHome();

				break;

			case ReWacIndividualProduct:
			case HomeWifiMigration:

				Handler handler = new Handler();
				// Products that share one connection are handled once. Each connection has BLE
				// disallowed, is forgotten and has reachability delayed by 5000 ms. At 2000 ms
				// discovery restarts once, and at 4000 ms discovery restarts again for each
				// connection before it reconnects.
				Set<ProductDevice> finishedConnections = new HashSet<>();

				for ( AbstractDevice outlet : context.getProducts() )
				{
					ProductDevice connection = outlet.getConnection();

					if ( finishedConnections.contains( connection ) ) continue;

					finishedConnections.add( connection );

					connection.setBleAllowed( false );
					connection.forgetDevice();

					connection.delayReachability( 5000 );

					handler.postDelayed( () ->
					{
						DeviceManager.getInstance().restartDiscovery();
						connection.connect();

					}, 4000 );
				}

				handler.postDelayed( () ->
								DeviceManager.getInstance().restartDiscovery(),
						2000 );

				nav.returnToHome();

				break;

			case HomeLocationOnly:

				popOverlap = true;

				break;

			// With the flag set, the overlap stack is popped back to the edit-product screen and
			// the step's own screen is not popped separately. Without it, only the current overlap
			// is popped, in the step cleanup below.
			case InstantSwitchChangePrimary:

				if ( showProgressDialog )
				{
					nav.popOverlapToTag( FragmentEditProduct.class.getName() );

					break;
				}

				popOverlap = true;

				break;

			case TrimmingOnly:
			case SyncFromSettings:
			case RegistrationOnly:

				popOverlap = true;

				break;

			default:
				throw new RuntimeException( "FIXME - Missing case" );
		}

		SetupState state = activeState();

		if ( state != null )
		{
			state.exit();

			if ( state.getScreen() != null && popOverlap )
				nav.popOverlapFragment();

			state.clearScreen();
		}

		// Resetting the frames discards all queued steps, and unregistering stops any further
		// accept calls for this flow.
		resetFrames();

		EventBus.getInstance().unregister( this );

		if ( progressDialog != null )
		{
			progressDialog.dismissDelayed();
			progressDialog = null;
		}

		// startWithData checks this flag to drop a flow that has already ended, including one that
		// ended inside its own constructor.
		finished = true;
	}

	/**
	 * The step whose code is running right now, that is, the top of stateStack. It is null when no
	 * call into a step is in progress.
	 */
	private synchronized SetupState currentState()
	{
		if ( stateStack.empty() ) return null;

		return stateStack.peek();
	}

	/**
	 * Returns null during the completion delay, even though the frame still holds a step.
	 */
	private synchronized SetupState activeState()
	{
		if ( delayUntil != null ) return null;

		return topFrame().currentState;
	}

	/**
	 * Recreates a base frame when the list is empty, so callers never get null.
	 */
	private synchronized StateFrame topFrame()
	{
		int lastIndex = frames.size() - 1;

		if ( lastIndex < 0 )
		{
			frames.add( new StateFrame() );

			lastIndex = 0;
		}

		return frames.get( lastIndex );
	}

	public static boolean isHubConnected()
	{
		return DeviceRegistry.getInstance().isDataValid();
	}

	/**
	 * True when the registry data is not valid, or when a flow is running in a mode that allows
	 * going back, which means InitialSetup or AddProduct.
	 */
	public static boolean needsHubSetup()
	{
		if ( SetupFlow.isHubDisconnected() )
			return true;

		SetupFlow setupInstance = instance;

		if ( setupInstance == null ) return false;

		return setupInstance.getSetupMode().allowsBack();
	}

	public static boolean isHubDisconnected()
	{
		return !isHubConnected();
	}

	/**
	 * Confirm-button callback of the cancel dialog. It calls cancelSetup directly, without the
	 * state-stack guard.
	 */
	private void onCancelConfirmed( View v )
	{
		cancelSetup();
	}


	/**
	 * Runs 1500 ms after the completion dialog is built. If accept has already completed the flow,
	 * delayUntil is null and nothing happens.
	 */
	private void onDelayElapsed()
	{
		synchronized ( this )
		{
			if ( delayUntil != null )
			{
				delayUntil = null;
				complete( true );
			}
		}
	}

	/**
	 * Named groups of steps for queueStates. The AfterScan_ and AfterHardwareDeviceSelected_
	 * values have no case there and throw if queued.
	 */
	enum StageEvent
	{
		InitialWelcomeHome,
		AddProduct,
		SyncFromSettings,
		TrimmingOnly,
		HomeLocationOnly,
		RegistrationOnly,
		ReWacIndividualProduct,
		HomeWifiMigration,
		AfterSyncDeclined,
		AfterSyncAccepted,
		AfterSyncDataLoaded,
		AfterSyncAccountSetup,
		AfterProductWACd,
		AfterScan_NoProducts,
		AfterScan_OneProduct,
		AfterScan_MultipleProducts,
		ConnectToHardwareDevice,
		AfterHardwareDeviceSelected_InstantSwitch,
		AfterHardwareDeviceSelected_UnpairedDevice,
		AfterHardwareDeviceSelected_PairedDevice,
		InstantSwitchSetupComplete,
		InstantSwitchChangePrimary
	}

	/**
	 * Forward and Backward move within the top frame; Up and Down push and pop frames.
	 */
	public enum Direction
	{
		Forward,
		Backward,

		//immediately below in the stack (just come from)
		Down,

		//immediately above in the stack (going to)
		Up
	}

	/**
	 * Read by handleNoTransition, where Loaded or Setup makes a Forward dead end complete at once.
	 * The context starts with a null phase.
	 */
	public enum SetupPhase
	{
		None,
		Setup,
		Loaded
	}

	/**
	 * allowsBack is true only for InitialSetup and AddProduct. It decides whether cancelSetup
	 * cleans up product connections and whether needsHubSetup reports a running flow.
	 */
	public enum SetupMode
	{
		InitialSetup( true ),
		AddProduct( true ),
		SyncFromSettings( false ),
		TrimmingOnly( false ),
		HomeLocationOnly( false ),
		InstantSwitchChangePrimary( false ),
		RegistrationOnly( false ),
		ReWacIndividualProduct( false ),
		HomeWifiMigration( false );


		final boolean allowsBack;


		SetupMode( boolean allowsBack )
		{
			this.allowsBack = allowsBack;
		}

		boolean allowsBack()
		{
			return allowsBack;
		}
	}

	/**
	 * Data shared by all steps of one flow. Setters that call requireCurrentState accept calls
	 * only from the running step. The confirmed, connecting, busy, product type and
	 * room-per-product setters have no such check.
	 */
	class SetupContext
	{
		private SetupPhase phase = null;
		private ProductType productType = null;

		private WifiNetworkInfo wifiInfo = null;
		private String wifiPassword = null;

		private boolean browsingProducts = false;

		private String roomName = "";
		private boolean skipped = false;

		private boolean busy = false;

		private ProductDevice primaryDevice = null;
		private AbstractDevice primaryProduct = null;
		private List<AbstractDevice> products = new ArrayList<>();

		private AbstractDevice selectedProduct = null;
		private boolean connecting = false;
		private boolean confirmed = false;
		private boolean aborted = false;

		private ErrorCode pairingFailure = null;
		private GoIPPacket.Error packetError = null;

		/**
		 * Keys may be of any type. groupByDay keeps only ThermostatStep keys, while
		 * saveAllProducts uses every value.
		 */
		private final Map<Object, ScheduleManager.Schedule> stateByDevice = new HashMap<>();
		private final Map<AbstractDevice, String> roomByProduct = new HashMap<>();

		private ProductContext instantSwitchRoute = null;


		public Map<Object, ScheduleManager.Schedule> getStateByDevice()
		{
			return stateByDevice;
		}

		public AbstractDevice getPrimaryProduct()
		{
			return primaryProduct;
		}

		/**
		 * Returns a copy, so a later clear or replacement of the products does not change a list a
		 * caller is iterating.
		 */
		public List<AbstractDevice> getProducts()
		{
			return new ArrayList<>( products );
		}

		public String getRoomName()
		{
			return roomName;
		}

		SetupPhase getPhase()
		{
			return phase;
		}

		public boolean isSkipped()
		{
			return skipped;
		}

		public WifiNetworkInfo getWifiInfo()
		{
			return wifiInfo;
		}

		public String getWifiPassword()
		{
			return wifiPassword;
		}

		public boolean isBusy()
		{
			return busy;
		}


		public ProductDevice getPrimaryDevice()
		{
			return primaryDevice;
		}

		public ProductType getProductType()
		{
			return productType;
		}

		public boolean isConfirmed()
		{
			return confirmed;
		}

		public boolean isConnecting()
		{
			return connecting;
		}

		public boolean isAborted()
		{
			return aborted;
		}


		public ProductContext getInstantSwitchRoute()
		{
			return instantSwitchRoute;
		}

		public String getRoomFor( AbstractDevice product )
		{
			return roomByProduct.get( product );
		}

		public AbstractDevice getSelectedProduct()
		{
			return selectedProduct;
		}

		public ErrorCode getPairingFailure()
		{
			return pairingFailure;
		}

		public GoIPPacket.Error getPacketError()
		{
			return packetError;
		}

		public void setConfirmed( boolean confirmed )
		{
			this.confirmed = confirmed;
		}

		public void setConnecting( boolean connecting )
		{
			this.connecting = connecting;
		}

		public void setAborted( boolean aborted )
		{
			requireCurrentState();

			this.aborted = aborted;
		}

		public void putRoomFor( AbstractDevice product, String room )
		{
			roomByProduct.put( product, room );
		}


		public void setSelectedProduct( AbstractDevice selectedProduct )
		{
			requireCurrentState();

			this.selectedProduct = selectedProduct;
		}


		public void setPairingFailure( ErrorCode error, GoIPPacket.Error packetError )
		{
			requireCurrentState();

			this.pairingFailure = error;
			this.packetError = packetError;
		}


		/**
		 * Resets all three product fields and then makes the given product the only entry, with
		 * its connection as primaryDevice. null leaves them all empty.
		 */
		void setPrimaryProduct( AbstractDevice product )
		{
			requireCurrentState();

			primaryDevice = null;
			primaryProduct = null;
			products.clear();

			if ( product == null ) return;

			products.add( product );
			primaryProduct = product;
			primaryDevice = product.getConnection();
		}

		void setProductList( List<AbstractDevice> products )
		{
			if ( products == null )
			{
				setProductArray( null );

				return;
			}

			AbstractDevice[] productArray = new AbstractDevice[products.size()];
			int outletIndex = 0;

			for ( AbstractDevice product : products )
				productArray[outletIndex++] = product;

			setProductArray( productArray );
		}

		/**
		 * Null entries are skipped and the first non-null entry becomes primary. For example,
		 * [null, A, B] gives products [A, B], primary A and primaryDevice A's connection. A null
		 * or empty array leaves everything cleared.
		 */
		void setProductArray( AbstractDevice[] products )
		{
			requireCurrentState();

			primaryDevice = null;
			primaryProduct = null;
			this.products.clear();

			if ( products == null || products.length <= 0 ) return;

			List<AbstractDevice> filteredList = this.products;

			for ( AbstractDevice product : products )
			{
				if ( product == null ) continue;

				filteredList.add( product );

				if ( primaryProduct != null ) continue;

				primaryProduct = product;
				primaryDevice = product.getConnection();
			}
		}

		public void setRoomName( String name )
		{
			requireCurrentState();

			this.roomName = name;
		}

		public void setPhase( SetupPhase phase )
		{
			requireCurrentState();

			this.phase = phase;
		}

		public void setSkipped( boolean isSkipped )
		{
			requireCurrentState();

			this.skipped = isSkipped;
		}

		public void clearPending( boolean added )
		{
		}

		public void setWifiInfo( WifiNetworkInfo wifiInfo )
		{
			requireCurrentState();

			this.wifiInfo = wifiInfo;
		}

		public void setWifiPassword( String wifiPassword )
		{
			requireCurrentState();

			this.wifiPassword = wifiPassword;
		}

		public void setBusy( boolean busy )
		{
			this.busy = busy;
		}

		/**
		 * The products field becomes the list returned by createComponents, with its first element
		 * as primary. When there are no components, primaryDevice stays null even though a device
		 * was passed.
		 */
		public void setPrimaryDevice( ProductDevice primaryDevice )
		{
			requireCurrentState();

			this.primaryDevice = null;
			this.primaryProduct = null;
			this.products.clear();

			if ( primaryDevice == null ) return;

			List<AbstractDevice> components = primaryDevice.createComponents();

			this.products = components;

			AbstractDevice primaryProduct = ( components != null && components.size() > 0 ) ? components.get( 0 )
																						  : null;

			this.primaryProduct = primaryProduct;

			if ( primaryProduct != null )
				this.primaryDevice = primaryDevice;
		}

		public void setProductType( ProductType productType )
		{
			this.productType = productType;
		}

		public void setBrowsingProducts( boolean browsingProducts )
		{
			requireCurrentState();

			this.browsingProducts = browsingProducts;
		}

		public String getDefaultImageId( AbstractDevice product )
		{
			return product.getDefaultImageName();
		}

		/**
		 * The thermostat schedules collected during setup, keyed by the schedule step that made
		 * them.
		 */
		public Map<ThermostatScheduleSetup.ThermostatStep, ScheduleManager.Schedule> groupByDay()
		{
			Map<ThermostatScheduleSetup.ThermostatStep, ScheduleManager.Schedule> byStep = new HashMap<>();

			for ( Map.Entry<Object, ScheduleManager.Schedule> entry : stateByDevice.entrySet() )
			{
				if ( entry.getKey() instanceof ThermostatScheduleSetup.ThermostatStep )
					byStep.put( (ThermostatScheduleSetup.ThermostatStep) entry.getKey(), entry.getValue() );
			}

			return byStep;
		}

	}


	/**
	 * One level of navigation. The copy constructor copies both lists but shares the step objects,
	 * so moveToState can walk a copy and write its lists back only when the move succeeds.
	 */
	private class StateFrame
	{
		private List<SetupState> previousStates = new ArrayList<>();
		private SetupState currentState = null;
		private List<SetupState> pendingStates = new ArrayList<>();


		StateFrame()
		{
		}

		StateFrame( StateFrame previous )
		{
			previousStates = new ArrayList<>( previous.previousStates );

			currentState = previous.currentState;

			pendingStates = new ArrayList<>( previous.pendingStates );
		}
	}

	/**
	 * Base class of every step. Moves reach it through runTransition, which calls handleDirection
	 * and by default handleEnterState; stage calls arrive through enter and dispatch, and bus
	 * events through handleEvent. An idle timeout of 75000 ms by default is checked against the
	 * device's activity on each update event.
	 */
	public abstract static class SetupState<E extends Enum>
	{
		private boolean timeoutPending = false;
		BaseScreen screen = null;
		final SetupFlow owner;
		final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
		private final StateFlags flags;
		private boolean inTransition = false;
		private long timeoutMillis = 75000L;

		SetupState( SetupFlow owner, StateFlags flags )
		{
			this.owner = owner;
			this.flags = flags;
		}

		/**
		 * inTransition lets the step call guarded setters and queueStage while it decides. When it
		 * accepts, device activity is touched and timeoutPending is cleared, so the idle clock
		 * restarts. If handleDirection throws, accepted stays false and the exception propagates
		 * with the flag reset.
		 */
		private boolean runTransition( Direction direction )
		{
			inTransition = true;

			boolean accepted = false;

			try
			{
				accepted = handleDirection( direction );
			}
			finally
			{
				inTransition = false;

				if ( accepted )
				{
					ProductDevice device = getDevice();
					if ( device != null )
						device.touchActivity();

					timeoutPending = false;

					return true;
				}
			}

			return false;
		}

		private void onTimeout()
		{
			Logger.logTagged( "SSM", "Posting device timeout to state " + this );

			onTimedOut();
		}

		/**
		 * Going through execIfCurrent drops a timeout for a step that is no longer active by the
		 * time the post runs.
		 */
		private void postTimeout()
		{
			owner.execIfCurrent( this, this::onTimeout );
		}

		public final void enter( E stage )
		{
			dispatch( stage, null, null );
		}

		public final void enterWith( E stage, Object data )
		{
			dispatch( stage, data, null );
		}

		/**
		 * Ignored unless this step is active or inside a transition. The step is pushed for the
		 * duration of handleState, so its calls into the owner pass the guard, and the owner's
		 * lock is held throughout.
		 */
		final void dispatch( E stage, Object data, Object data2 )
		{
			synchronized ( owner )
			{
				if ( owner.activeState() != this && !inTransition )
					return;

				try
				{
					owner.stateStack.push( this );

					Logger.log( "Setting calling state to " + this );

					handleState( stage, data, data2 );
				}
				finally
				{
					owner.stateStack.pop();
				}
			}
		}

		void sendEvent( Enum eventEnum )
		{
			Event2.Builder event = new Event2.Builder( eventEnum );
			event.setScheduler( Dispatcher.getThreadDispatcher() );
			EventBus.getInstance().postBuilt( event );
		}

		void sendEventWith( Enum eventEnum, Object param )
		{
			Event2.Builder event = new Event2.Builder( eventEnum );
			event.setScheduler( Dispatcher.getThreadDispatcher() );
			event.addParam( param );
			EventBus.getInstance().postBuilt( event );
		}

		void clearScreen()
		{
			screen = null;
		}

		void resetTimeout()
		{
			setTimeoutFor( 0 );
		}

		/**
		 * Touches the device's activity with a minimum and re-arms the timeout check. With no
		 * device, only the flag is reset.
		 */
		void setTimeoutFor( long minTimeoutMillis )
		{
			ProductDevice device = getDevice();

			if (device != null)
				device.touchActivity(minTimeoutMillis);

			timeoutPending = false;
		}

		void setTimeoutOn( ProductDevice device )
		{
			setTimeoutOnFor( device, 0 );
		}

	 	void setTimeoutOnFor( ProductDevice device, long minTimeoutMillis )
		{
			if ( device != null )
				device.touchActivity( minTimeoutMillis );

			timeoutPending = false;
		}

		/**
		 * Adds to the threshold cumulatively. For example, calling it with 30000 after the default
		 * gives a 105000 ms idle limit.
		 */
		void extendTimeout( long extraMillis )
		{
			timeoutMillis += extraMillis;
		}

		/**
		 * Clearing disposes the step's subscriptions but leaves the container usable, then the
		 * subclass cleanup runs.
		 */
		final void exit()
		{
			disposables.clear();

			onCleanup();
		}

		BaseScreen getScreen()
		{
			return screen;
		}

		public final ProductDevice getDevice()
		{
			return getSetupData().primaryDevice;
		}

		ProductContext getInstantSwitchRoute()
		{
			return owner.context.getInstantSwitchRoute();
		}

		public AbstractDevice getProduct()
		{
			return getSetupData().primaryProduct;
		}

		SetupContext getSetupData()
		{
			return owner.context;
		}

		/**
		 * A subclass must override this method or handleDirection; otherwise the first move that
		 * reaches the step throws.
		 */
		boolean handleEnterState()
		{
			throw new RuntimeException(
					"You must override at least one of the two handleEnterState overloads in " +
					this.getClass().getSimpleName() + "!" );
		}

		boolean handleDirection( Direction direction )
		{
			return handleEnterState();
		}

		/**
		 * On an update event, a device idle for at least timeoutMillis sets timeoutPending and
		 * posts one timeout to a later loop pass. For example, at 80000 ms idle against 75000, one
		 * timeout is posted, and further checks are skipped until resetTimeout or an accepted
		 * transition clears the flag. The consume answer is returned to accept either way.
		 */
		final boolean handleEvent( Event2 event )
		{
			if ( !timeoutPending )
			{
				AppEvent appEvent = event.getEnumOfType( AppEvent.class );

				if ( appEvent != null &&
					 appEvent == AppEvent.ON_UPDATE_EVENT )
				{
					ProductDevice device = getDevice();

					if ( device != null &&
						 device.getMillisSinceActivity() >= timeoutMillis )
					{
						timeoutPending = true;

						//On the next cycle, post to state that we've timed out
						new Handler().post( this::postTimeout );
					}
				}
			}

			return consumesEvent( event );
		}

		void onEnter()
		{
		}

		abstract void onStart();

		void onCleanup()
		{
		}

		boolean consumesEvent( Event2 event )
		{
			return false;
		}

		protected abstract void handleState( E stage, Object data1, Object data2 );

		void onTimedOut()
		{
		}

		/**
		 * The four flags steer moveToState. Terminal steps are never put back into history or
		 * pending, so once left they cannot be returned to. blocksBackward steps are passed over
		 * by Backward moves. The two clears flags empty pending or history when the step is passed
		 * over or entered.
		 */
		static class StateFlags
		{
			static final StateFlags NONE = new StateFlags( false, false, false, false );
			static final StateFlags BLOCKS_BACKWARD = new StateFlags( false, false, true, false );
			static final StateFlags CLEARS_BACK_STACK = new StateFlags( true, false, false, false );
			static final StateFlags CLEARS_BACK_STACK_BLOCKS_BACKWARD = new StateFlags( true, false, true,
																							 false );
			static final StateFlags CLEARS_FORWARD_STACK = new StateFlags( false, true, false, false );

			static final StateFlags CLEARS_BACK_STACK_BLOCKS_BACKWARD_TERMINAL = new StateFlags( true,
																									  false, true, true );

			static final StateFlags BLOCKS_BACKWARD_TERMINAL = new StateFlags( false, false, true, true );

			// Named presets used by the steps. Ordinary screens can be passed both ways; loading
			// screens are skipped going back; failure and completion screens end the history.
			static final StateFlags STANDARD = NONE;
			static final StateFlags DEFAULT = NONE;
			static final StateFlags KEEP_HISTORY = NONE;
			static final StateFlags ALLOW_PERMISSION = NONE;
			static final StateFlags PERMISSION = NONE;
			static final StateFlags CHOICE = NONE;
			static final StateFlags NOTICE = NONE;
			static final StateFlags PRODUCT_SELECTION = NONE;
			static final StateFlags ROOM_NAME_FLAGS = NONE;
			static final StateFlags GO_TO_LOCATION = NONE;
			static final StateFlags Configuring = NONE;
			static final StateFlags Searching = NONE;
			static final StateFlags DEVICE_SETUP = NONE;
			static final StateFlags Trimming = NONE;
			static final StateFlags Loading = BLOCKS_BACKWARD;
			static final StateFlags PAIRING_MODE = new StateFlags( false, false, false, true );
			static final StateFlags Failed = CLEARS_BACK_STACK_BLOCKS_BACKWARD_TERMINAL;
			static final StateFlags CONTACT_SUPPORT_FLAGS = CLEARS_BACK_STACK_BLOCKS_BACKWARD_TERMINAL;
			static final StateFlags SETUP_COMPLETE = CLEARS_BACK_STACK_BLOCKS_BACKWARD_TERMINAL;


			private boolean clearsBackStack = false;
			private boolean clearsForwardStack = false;
			private boolean blocksBackward = false;
			private boolean terminal = false;


			StateFlags( boolean clearsBackStack, boolean clearsForwardStack,
						boolean blocksBackward, boolean terminal )
			{
				this.clearsBackStack = clearsBackStack;
				this.clearsForwardStack = clearsForwardStack;
				this.blocksBackward = blocksBackward;
				this.terminal = terminal;
			}

			boolean isTerminal()
			{
				return terminal;
			}
		}
	}


	/**
	 * The one running flow. It is set by startWithData and cleared by complete.
	 */
	private static SetupFlow instance = null;
	private final SetupMode setupMode;
	private SetupContext context;
	private final List<StateFrame> frames;
	/**
	 * Set only during the completion delay; while it is non-null, activeState hides the current
	 * step.
	 */
	private Long delayUntil;
	/**
	 * Steps whose code is executing, pushed around every call into a step. requireCurrentState
	 * checks its top.
	 */
	private final Stack<SetupState> stateStack;
	private boolean finished;

	private BaseDialog progressDialog;


	private SetupFlow( SetupMode mode )
	{
		this( mode, (AbstractDevice) null );
	}


	/**
	 * The primary product is set before anything is queued; its guard passes because no step is
	 * active yet. Registering on the bus before the first move lets the first step receive events.
	 * If no step accepts that move, the flow may complete inside the constructor, which
	 * startWithData checks for afterwards.
	 */
	private SetupFlow( SetupMode mode, AbstractDevice primaryProduct )
	{
		finished = false;
		this.context = new SetupContext();
		frames = new ArrayList<>();
		delayUntil = null;
		progressDialog = null;
		stateStack = new Stack<>();

		resetFrames();

		this.setupMode = mode;

		if ( primaryProduct != null )
			this.context.setPrimaryProduct( primaryProduct );

		switch ( mode )
		{
			case InitialSetup:
				queueStage( StageEvent.InitialWelcomeHome );

				break;

			case AddProduct:
				queueStage( StageEvent.AddProduct );

				break;

			case SyncFromSettings:
				queueStage( StageEvent.SyncFromSettings );

				break;

			case TrimmingOnly:
				queueStage( StageEvent.TrimmingOnly );

				break;

			case HomeLocationOnly:
				queueStage( StageEvent.HomeLocationOnly );

				break;


			case RegistrationOnly:
				queueStage( StageEvent.RegistrationOnly );

				break;

			case ReWacIndividualProduct:
				queueStage( StageEvent.ReWacIndividualProduct );

				break;

			case HomeWifiMigration:
				queueStage( StageEvent.HomeWifiMigration );

				break;
		}

		EventBus.getInstance().register( this );

		requestMove( Direction.Forward );
	}

	/**
	 * status is dereferenced to find its owner, and the instant-switch route is stored before the
	 * change-primary steps are queued.
	 */
	private SetupFlow( SetupMode mode, SecondaryStatusFeature.SecondaryStatus status )
	{
		AppUtils.emptyHandler( mode == SetupMode.InstantSwitchChangePrimary );

		finished = false;

		this.context = new SetupContext();
		frames = new ArrayList<>();
		delayUntil = null;
		progressDialog = null;
		stateStack = new Stack<>();

		resetFrames();

		this.setupMode = mode;

		ProductContext productContext = new ProductContext();
		productContext.product = status;
		productContext.selectedDevice = status.findOwner();
		this.context.instantSwitchRoute = productContext;

		queueStage( StageEvent.InstantSwitchChangePrimary );

		EventBus.getInstance().register( this );

		requestMove( Direction.Forward );
	}

	public synchronized void requestMove( Direction direction )
	{
		if ( !requireCurrentState() ) return;

		moveInDirection( direction );
	}

	/**
	 * Forward tries the given step first. Backward appends it to the history so it is tried first.
	 * Up pushes it as a new frame.
	 */
	public synchronized void requestMoveTo( SetupState state, Direction direction )
	{
		if ( !requireCurrentState() ) return;

		moveToState( direction, state );
	}

	public synchronized void queueStage( StageEvent event )
	{
		if ( !requireCurrentState() ) return;

		queueStates( event );
	}


	void resetContext()
	{
		context = new SetupContext();
	}


	/**
	 * During the completion delay, the first event at or after the deadline completes the flow
	 * with saving. Otherwise the active step, pushed onto stateStack, handles the event and its
	 * answer is returned. With no active step the method returns true.
	 */
	@Override
	public synchronized boolean accept( Event2 event )
	{
		if ( delayUntil != null )
		{
			if ( System.currentTimeMillis() >= delayUntil )
			{
				delayUntil = null;

				complete( true );
			}
		}

		else
		{

			SetupState state = activeState();

			if ( state != null )
			{

				try
				{
					stateStack.push( state );

					return state.handleEvent( event );
				}
				finally
				{
					stateStack.pop();
				}
			}
		}

		return true;
	}


	/**
	 * The confirm button runs onCancelConfirmed; the second button has no callback.
	 */
	public synchronized void showCancelDialog()
	{
		if ( !requireCurrentState() ) return;

		new TwoButtonDialog(
				ActivityMain.getCurrentContext(),
				R.string.cancel_setup_title,
				R.string.cancel_setup_message,
				this::onCancelConfirmed,
				null
		);
	}

	/**
	 * In InitialSetup and AddProduct, a product that has paired and is INITIALIZED loses its
	 * pairing when pairing failed with an authentication or not-available error. A connected or
	 * connecting product is forgotten from the cache and disconnected, and any other product is
	 * only forgotten. InitialSetup then restarts from the welcome step with a blank home address,
	 * calling queueStates and moveInDirection directly because no step is on stateStack here, so
	 * the flow keeps running. Every other mode completes without saving.
	 */
	public synchronized void cancelSetup()
	{
		ErrorCode error = context.getPairingFailure();
		boolean hadPairingFailure =
				( error == ErrorCode.ConnectionFail_PAIRING_AUTHENTICATION ) ||
				( error == ErrorCode.ConnectionFail_PAIRING_NOT_AVAILABLE );


		if ( setupMode.allowsBack() )
		{
			for ( AbstractDevice product : context.products )
			{
				if ( product == null )
					continue;

				//If pairing failed, we'll forget devices that have our pairing; also,
				//disconnect anything waiting on success
				if ( hadPairingFailure &&
					 product.getConnection().hasPaired() &&
					product.isState( GoIPDeviceState.INITIALIZED ) )
				{
					product.getConnection().removePairing( null );
				}

				else if ( product.isAnyState( GoIPDeviceState.CONNECTED,
											  GoIPDeviceState.CONNECTING,
											  GoIPDeviceState.CONNECTING_OVERALL ) )
				{
					product.getConnection().forgetFromCache();
					product.getConnection().disconnect();
				}

				else
					product.getConnection().forgetFromCache();
			}
		}

		if ( setupMode == SetupMode.InitialSetup )
		{
			DeviceRegistry.getInstance().getCurrentHome().setAddress( new PlaceAddress() );

			SetupState state = activeState();

			if ( state != null )
			{
				state.exit();
				state.clearScreen();
			}

			resetFrames();

			//Re-queue the welcome screen for the initial setup
			queueStates( StageEvent.InitialWelcomeHome );

			//Let's go back to the first screen!
			moveInDirection( Direction.Forward );
		}

		else
			complete( false );
	}

	/**
	 * Runs the function only while the given step is active or inside a transition, with that step
	 * pushed so that guarded calls inside it pass.
	 */
	public synchronized void execIfCurrent( SetupState state, Runnable function )
	{
		Logger.log( "Exec if current called by class " +
					Thread.currentThread().getStackTrace()[0].getClassName() );

		if ( ( state == activeState() ) || state.inTransition )
		{
			try
			{
				stateStack.push( state );
				function.run();
			}

			finally
			{
				stateStack.pop();
			}
		}
	}

	public synchronized SetupMode getSetupMode()
	{
		return setupMode;
	}

}
