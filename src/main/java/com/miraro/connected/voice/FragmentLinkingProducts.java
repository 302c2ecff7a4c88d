/*
 * Works out which products in the current home are linked for voice control, and links the rest
 * one at a time. onCreateView loads the stored accessories, builds a state for each product, then
 * loads the voice user; configReady is set only once that user arrives. Each ON_UPDATE_EVENT then
 * calls advanceLinking, which starts at most one pair, link or rename step. The linking flag
 * guards it, and every completion path clears that flag. When no reachable Wi-Fi product is left
 * unsettled, it requests a sync and opens a result screen chosen from the final states and the
 * flow.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.AnalyticsLogger;
import app.colors.EnableState;
import app.conduit.CcidListener;
import app.conduit.IotService;
import app.dialog.OneButtonDialog;
import app.eventbus.Event2;
import app.events.AppEvent;
import app.screen.BaseScreen;

import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.P_GoIPUtils;
import com.cyritro.gattoip.VoiceControlPairingListener;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentLinkingProducts extends BaseLifecycleFragment
{
	/**
	 * One entry per product in the current home; replaced as a whole on each load and updated in
	 * place as steps finish.
	 */
	private Map<AbstractDevice, LinkState> linkStates;
	private EnableState flow;
	/**
	 * True only after both the accessories and the voice user have loaded; advanceLinking runs
	 * only while it holds.
	 */
	private boolean configReady = false;
	/**
	 * True while a pair or link step is in flight, so update events that overlap it do not start a
	 * second step.
	 */
	private boolean linking = false;
	/**
	 * Set by buildLinkStates when a product needed pairing or linking at load time; it separates a
	 * run that linked new products from one where all were linked already.
	 */
	private boolean needsSetup;
	private VoiceUser voiceConfig;
	private final VoiceAccessoryManager voiceManager = VoiceAccessoryManager.getInstance();

	private enum LinkState
	{
		NEEDS_PAIR(false),
		NEEDS_LINK(false),
		NEEDS_RENAME(false),
		FAILED(true),
		LINKED(true);

		// true when no further pairing or linking step is pending for the product
		final boolean settled;

		LinkState(boolean settled)
		{
			this.settled = settled;
		}

		boolean isSettled()
		{
			return settled;
		}
	}

	/**
	 * A product without stored credentials needs pairing. With credentials, it is matched to a
	 * stored accessory by computed id: no match gives NEEDS_LINK, a match under a different name
	 * gives NEEDS_RENAME, and otherwise it is LINKED. Example: a product named Kitchen whose
	 * accessory record says Oven gets NEEDS_RENAME, which does not set needsSetup.
	 */
	private Map<AbstractDevice, LinkState> buildLinkStates(List<DeviceRecord> accessories)
	{
		IotService iot = DeviceManager.getInstance().getGoIpManager().getIotManager();
		List<AbstractDevice> products = DeviceRegistry.getInstance().getCurrentHome().devicesList();
		Map<AbstractDevice, LinkState> result = new HashMap<>();

		for (AbstractDevice product : products)
		{
			if (!iot.hasCredentials(product.getDeviceAddress()))
			{
				result.put(product, LinkState.NEEDS_PAIR);
				needsSetup = true;
			}
			else
			{
				DeviceRecord existing = null;

				for (DeviceRecord accessory : accessories)
				{
					if (VoiceAccessoryManager.getInstance().computeAccessoryId(product).equals(accessory.getDeviceId()))
					{
						existing = accessory;
						break;
					}
				}

				if (existing == null)
				{
					result.put(product, LinkState.NEEDS_LINK);
					needsSetup = true;
				}
				else if (!product.getCustomNameLiveData().getValue().equals(existing.getName()))
				{
					result.put(product, LinkState.NEEDS_RENAME);
				}
				else
				{
					result.put(product, LinkState.LINKED);
				}
			}
		}

		return result;
	}

	/**
	 * An empty map returns true here, but advanceLinking tests for size 0 first, so the
	 * no-products screen takes precedence.
	 */
	private boolean allProductsLinked()
	{
		for (LinkState state : linkStates.values())
		{
			if (state != LinkState.LINKED)
			{
				return false;
			}
		}

		return true;
	}

	private boolean noneLinked()
	{
		for (LinkState state : linkStates.values())
		{
			if (state == LinkState.LINKED)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Picks only reachable Wi-Fi products whose state is unsettled; others are skipped even when
	 * they still need work, so they count as not linked in the final result. HashMap iteration
	 * order decides which qualifying product goes first.
	 */
	private AbstractDevice findPendingWifiProduct()
	{
		for (AbstractDevice product : linkStates.keySet())
		{
			if (product.getConnection().isReachable()
				&& product.getConnection().getTransportType() == GoIPTransportType.WIFI
				&& !linkStates.get(product).isSettled())
			{
				return product;
			}
		}

		return null;
	}

	private void advanceLinking()
	{
		IotService iot = DeviceManager.getInstance().getGoIpManager().getIotManager();

		if (!linking)
		{
			linking = true;
			final AbstractDevice product = findPendingWifiProduct();

			if (product != null)
			{
				switch (linkStates.get(product))
				{
					case NEEDS_PAIR:
						// Credentials may have appeared since the states were built; in that case
						// the product moves to NEEDS_LINK without pairing, and the next update
						// links it.
						if (iot.hasCredentials(product.getDeviceAddress()))
						{
							linkStates.put(product, LinkState.NEEDS_LINK);
							linking = false;
						}
						else
						{
							pairProduct(product);
						}
						break;

					// A rename goes through the same credential load and accessory save as a new
					// link.
					case NEEDS_LINK:
					case NEEDS_RENAME:
						checkLinkStatus(product);
						break;
					default:
						break;
				}
			}
			else
			{
				// Nothing is left to step through: both flags drop, so later update events do
				// nothing until a retry reloads products.
				linking = false;
				configReady = false;

				VoiceAccessoryManager.getInstance().requestHomeGraphSync();

				AnalyticsLogger.trackDeviceRemoved();
				// As setup does before a screen it shows on its own: the navigation throttle would
				// drop a result that came within 200 ms of the last screen change, and none follows.
				NavigationController.getInstance().resetTimers();

				// Enabling example: three products ending LINKED, FAILED and NEEDS_LINK are
				// neither all linked nor none linked, so the some-linked screen opens.
				if (flow == EnableState.Enabling)
				{
					if (linkStates.size() == 0)
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentNoiDevicesProducts.newInstance(flow));
					}
					else if (allProductsLinked())
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentAllProductsLinked.newInstance(flow));
					}
					else if (noneLinked())
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentNoProductsLinked.newInstance(flow));
					}
					else
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentSomeProductsLinked.newInstance(flow));
					}
				}
				else
				{
					if (linkStates.size() == 0)
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentNoiDevicesProducts.newInstance(flow));
					}
					else if (needsSetup && allProductsLinked())
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentNewProductsLinked.newInstance(flow));
					}
					else if (allProductsLinked())
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentAllProductsLinked.newInstance(flow));
					}
					else
					{
						NavigationController.getInstance().showFragmentOverlap(FragmentSomeProductsNotLinked.newInstance(flow));
					}
				}
			}
		}
	}

	private void pairProduct(final AbstractDevice product)
	{
		// Pairs with the voice user's id and its hex key converted to bytes; either outcome
		// records a state and releases the linking guard, so the next update moves on.
		product.startVoiceControlPairing(voiceConfig.getCId(),
			P_GoIPUtils.fromHexString(voiceConfig.getLtpk()), new VoiceControlPairingListener()
			{
				@Override
				public void onError()
				{
					linkStates.put(product, LinkState.FAILED);
					linking = false;
				}

				@Override
				public void onPaired()
				{
					linkStates.put(product, LinkState.NEEDS_LINK);
					linking = false;
				}
			});
	}

	/**
	 * Failing to read credentials, whether by an exception or a null or empty slot, marks the
	 * product FAILED; settled states are never picked again, so it is not retried in this run.
	 */
	private void checkLinkStatus(final AbstractDevice product)
	{
		CcidListener.PairSlot pairSlot;

		try
		{
			pairSlot = DeviceManager.getInstance().getGoIpManager().getIotManager().loadCredentials(product.getDeviceAddress());
		}
		catch (Exception e)
		{
			linkStates.put(product, LinkState.FAILED);
			linking = false;

			return;
		}

		if (pairSlot == null || pairSlot.isEmpty())
		{
			linkStates.put(product, LinkState.FAILED);
			linking = false;
		}
		else
		{
			linkProduct(product, pairSlot);
		}
	}

	private void linkProduct(final AbstractDevice product, CcidListener.PairSlot pairSlot)
	{
		// Builds the accessory record from the product and its loaded credential slot, then saves
		// it asynchronously; both callbacks record a state and release the guard.
		DeviceRecord record = voiceManager.toVoiceAccessory(product, pairSlot);

		voiceManager.saveAccessoryAsync(record, false, new VoiceAccessoryManager.ResultCallback()
		{
			@Override
			public void onSuccess()
			{
				linkStates.put(product, LinkState.LINKED);
				linking = false;
			}

			@Override
			public void onError(String message)
			{
				linkStates.put(product, LinkState.FAILED);
				linking = false;
			}
		});
	}

	private void loadProducts()
	{
		voiceManager.loadAccessories(new VoiceAccessoryManager.AccessoryListCallback()
		{
			@Override
			public void onAccessoriesLoaded(List<DeviceRecord> accessories)
			{
				// States are rebuilt before the user loads, but advanceLinking waits on
				// configReady, so no step starts while loading is only half done.
				linkStates = buildLinkStates(accessories);

				voiceManager.withUser(new VoiceAccessoryManager.UserCallback()
				{
					@Override
					public void onUserLoaded(VoiceUser user)
					{
						voiceConfig = user;
						configReady = true;
					}

					@Override
					public void onError(String message)
					{
						// A failed user load leaves configReady false and shows only a dialog
						// whose button leaves through onBackPressed.
						new OneButtonDialog(getContext(), R.string.alexa_link_error_title, R.string.alexa_link_error_message, view ->
							onBackPressed());
					}
				});
			}

			@Override
			public void onError(String error)
			{
				new OneButtonDialog(getContext(), R.string.alexa_link_error_title, R.string.alexa_link_error_message, view ->
					onBackPressed());
			}
		});
	}

	/**
	 * flow is set on the instance here and decides which result screen opens when linking ends.
	 */
	public static BaseScreen newInstance(EnableState flow)
	{
		FragmentLinkingProducts fragment = new FragmentLinkingProducts();
		fragment.flow = flow;

		return fragment;
	}

	@Override
	public boolean onBackPressed()
	{
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_linking_products, null);

		loadProducts();

		return rootView;
	}

	@Override
	public boolean accept(Event2 event)
	{
		// A detached screen ignores events; every path through this method returns false.
		if (isDetached())
		{
			return false;
		}

		AppEvent appEvent = event.getEnumOfType(AppEvent.class);

		if (appEvent != null)
		{
			switch (appEvent)
			{
				// Update events are what drive progress: advanceLinking is called only here, so
				// without them no further step starts.
				case ON_UPDATE_EVENT:
					if (configReady)
					{
						advanceLinking();
					}
					break;

				// Posted by the no-products-linked screen's retry; reloading rebuilds the states
				// and sets configReady again once the user loads.
				case VOICE_RETRY_LINKING:
					loadProducts();
					break;
				default:
					break;
			}
		}

		return false;
	}
}
