/*
 * Supplies suggested names for devices and homes, each with an icon key and a category, and
 * narrows a suggestion list as the user types. getInstance hands out one shared DeviceCatalog, and
 * forDevice, forCategory and buildHomes each build a new EntryList, so filtering one list leaves
 * the others untouched. An EntryList splits its entries into visible and hidden lists.
 * hideMatching moves entries out of view, restoreMatching brings them back and re-sorts by label,
 * and both return the positions they touched. getEntry, size and iteration see only visible
 * entries, while containsName and findByName search both lists.
 */
package app.colors;

import com.miraro.connected.R;
import com.miraro.connected.device.SmartFan;
import com.miraro.connected.device.Thermostat;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

@SuppressWarnings("boxing")
public class DeviceCatalog {
	/**
	 * Inner rather than static, so each instance needs an enclosing DeviceCatalog, which is why
	 * the build methods that create entries are instance methods.
	 */
	public class CatalogEntry {
		/**
		 * Text fetched once in the constructor; the comparator, the filters and the name lookups
		 * all read this stored value.
		 */
		private String label;
		private final String iconKey;
		private final DeviceCategory category;
		
		/**
		 * Stores whatever AppUtils.getAppString returns for labelStringId at construction, so
		 * later reads do not look the string up again.
		 */
		CatalogEntry(int labelStringId, String iconKey, DeviceCategory category) {
			this.label = AppUtils.getAppString(labelStringId);
			this.iconKey = iconKey;
			this.category = category;
		}

		public String getIconKey() {
			return iconKey;
		}

		public String getLabel() {
			return this.label;
		}
		
		public DeviceCategory getCategory() {
		    return this.category;
		}
	}
	
	/**
	 * Orders entries by label with String.compareTo, which is case-sensitive and compares
	 * character codes, so "TV" sorts before "Table Fan" because 'V' is below 'a'. As a nested
	 * class of the same top-level class it may read the private label field directly.
	 */
	static class EntryNameComparator implements Comparator<CatalogEntry> {
	    public int compare(CatalogEntry e1, CatalogEntry e2) {
	        return e1.label.compareTo(e2.label);
	    }
	}
	
	/**
	 * Visible entries are what callers index and iterate; hidden ones were filtered out by
	 * hideMatching and can be brought back by restoreMatching.
	 */
	public class EntryList {
		private final ArrayList<CatalogEntry> visible = new ArrayList<DeviceCatalog.CatalogEntry>();
		private final ArrayList<CatalogEntry> hidden = new ArrayList<DeviceCatalog.CatalogEntry>();

		EntryList() { }

		/**
		 * New entries go to the end of the visible list, unsorted; sortByName must run if order
		 * matters.
		 */
		void addEntry(CatalogEntry entry) {
			visible.add(entry);
		}
		
		/**
		 * Copies only the other list's visible entries, by reference and in its iteration order;
		 * its hidden entries are skipped.
		 */
		void addAll(EntryList entries) {
			Iterator<CatalogEntry> ei = entries.entryIterator();
			while (ei.hasNext()) {
				this.addEntry(ei.next());
			}
		}
		
		/**
		 * Case-insensitive exact match against labels, checking visible entries and then hidden
		 * ones, so an entry that is currently filtered out still counts.
		 */
		public boolean containsName(String lowercaseName) {
			for (CatalogEntry entry: this.visible) {
				if (entry.getLabel().toLowerCase().equals(lowercaseName.toLowerCase())) {
					return true;
				}
			}
			for (CatalogEntry entry: this.hidden) {
				if (entry.getLabel().toLowerCase().equals(lowercaseName.toLowerCase())) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Hides every visible entry whose label does not strictly extend the text: entries that do
		 * not start with it and entries equal to it both move to hidden. Walking from the end
		 * yields positions from high to low, measured before removal. Example: visible [Desk Fan,
		 * Fan, Floor Fan] with "f" hides Desk Fan and returns [0]; with "fan" it hides all three
		 * and returns [2, 1, 0].
		 */
		public ArrayList<Integer> hideMatching(String lowercaseName) {
			ArrayList<Integer> toRemove = new ArrayList<Integer>();
			for (int index = this.visible.size() - 1; index >= 0; index--) {
				CatalogEntry entry = this.visible.get(index);
				if (!(entry.getLabel().toLowerCase().startsWith(lowercaseName.toLowerCase()) && !entry.getLabel().toLowerCase().equals(lowercaseName.toLowerCase()))) {
					toRemove.add(this.visible.indexOf(entry));	
					this.hidden.add(entry);
				}
			}
			// The int overload treats each Integer as a position, and the high-to-low order keeps
			// positions that are still pending from shifting.
			for (Integer i: toRemove) {
				this.visible.remove(i.intValue());
			}
			return toRemove;
		}

		/**
		 * Uses the same matching as containsName and returns the first visible match, otherwise
		 * the first hidden match, otherwise null.
		 */
		public CatalogEntry findByName(String lowercaseName) {
			for (CatalogEntry entry: this.visible) {
				if (entry.getLabel().toLowerCase().equals(lowercaseName.toLowerCase())) {
					return entry;
				}
			}
			for (CatalogEntry entry: this.hidden) {
				if (entry.getLabel().toLowerCase().equals(lowercaseName.toLowerCase())) {
					return entry;
				}
			}
			return null;
		}
		
		/**
		 * Indexes visible entries only; an index outside 0 to size()-1 throws
		 * IndexOutOfBoundsException.
		 */
		public CatalogEntry getEntry(int index) {
			return this.visible.get(index);
		}
		
		/**
		 * Iterates the live visible list, so changing that list mid-iteration makes the iterator
		 * throw ConcurrentModificationException.
		 */
		Iterator<CatalogEntry> entryIterator() {
			return this.visible.iterator();
		}
		
		public int size() {
			return this.visible.size();
		}
		
		/**
		 * Sorts only the visible list in place; hidden entries keep their order.
		 */
		void sortByName() {
		    Collections.sort(this.visible, new EntryNameComparator());
		}
		
        /**
         * Moves back each hidden entry whose label strictly extends the text, meaning it starts
         * with it case-insensitively and is not equal, and re-sorts visible after every insertion.
         * Walking hidden from the end keeps the lower positions still to visit unchanged by each
         * removal. Each recorded index is the entry's visible position right after its own
         * insertion and sort. Example: visible [Fan], hidden [Floor Fan, Desk Fan], text "f": Desk
         * Fan is skipped, Floor Fan lands at index 1, and the result is [1].
         */
        public ArrayList<Integer> restoreMatching(String lowercaseName) {
            ArrayList<Integer> toRemove = new ArrayList<Integer>();
            for (int index = this.hidden.size() - 1; index >= 0; index--) {
                CatalogEntry entry = this.hidden.get(index);
                if ((entry.getLabel().toLowerCase().startsWith(lowercaseName.toLowerCase()) && !entry.getLabel().toLowerCase().equals(lowercaseName.toLowerCase()))) {
                    this.hidden.remove(entry);
                    this.visible.add(entry);
                    this.sortByName();
                    toRemove.add(this.visible.indexOf(entry));  
                }
            }
            return toRemove;
        }
		
	}

	private static DeviceCatalog instance;
	
	/**
	 * Private, so getInstance is the only way to obtain a catalog.
	 */
	private DeviceCatalog() { }
	
	/**
	 * Fan names are returned in the order added; unlike buildLights this list is not sorted.
	 */
	private EntryList buildFans() {
		EntryList list = new EntryList();
		DeviceCategory cat = DeviceCategory.Fan;
		list.addEntry(new CatalogEntry(R.string.basement_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.bedroom_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.blower, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.ceiling_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.circulating_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.desk_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.family_room_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.floor_fan, "product_fan", cat));
        list.addEntry(new CatalogEntry(R.string.kitchen_fan, "product_fan", cat));
        list.addEntry(new CatalogEntry(R.string.living_room_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.outdoor_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.porch_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.rotating_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.table_fan, "product_fan", cat));
		list.addEntry(new CatalogEntry(R.string.window_fan, "product_fan", cat));
		return list;
	}

	/**
	 * Creates the catalog on the first call and returns that same object on every later call.
	 */
	public static DeviceCatalog getInstance() {
		if (DeviceCatalog.instance == null) {
			DeviceCatalog.instance = new DeviceCatalog();
		}
		return DeviceCatalog.instance;
	}
	
	/**
	 * Light names using three icon families, sorted by label before returning.
	 */
	private EntryList buildLights() {
		EntryList list = new EntryList();
		DeviceCategory cat = DeviceCategory.Light;
		list.addEntry(new CatalogEntry(R.string.accent_light, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.can_lights, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.candelabra, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.ceiling_light, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.chandelier, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.christmas_lights, "product_christmas", cat));
		list.addEntry(new CatalogEntry(R.string.christmas_tree, "product_christmas", cat));
		list.addEntry(new CatalogEntry(R.string.desk_lamp, "product_desk_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.fixture, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.floor_lamp, "product_desk_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.hanukkah_lights, "product_christmas", cat));
		list.addEntry(new CatalogEntry(R.string.holiday_lights, "product_christmas", cat));
		list.addEntry(new CatalogEntry(R.string.kwanza_lights, "product_christmas", cat));
		list.addEntry(new CatalogEntry(R.string.lamp, "product_desk_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.lantern, "product_desk_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.light, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.pendant_light, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.reading_light, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.recessed_lights, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.rope_lights, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.sconce, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.track_light, "product_lamp", cat));
		list.addEntry(new CatalogEntry(R.string.work_light, "product_lamp", cat));
		list.sortByName();
		return list;
	}

	/**
	 * Starts with every light and fan entry, which keep their Light and Fan categories, then adds
	 * the Other entries and sorts the combined list. Each call rebuilds all three groups and
	 * resolves every label again.
	 */
	private EntryList buildOthers() {
		EntryList list = new EntryList();
		DeviceCategory cat = DeviceCategory.Other;
		list.addAll(this.buildLights());
		list.addAll(this.buildFans());
		list.addEntry(new CatalogEntry(R.string.ac, "product_ac", cat));
		list.addEntry(new CatalogEntry(R.string.air_conditioner, "product_ac", cat));
		list.addEntry(new CatalogEntry(R.string.alarm, "product_alarm", cat));
		list.addEntry(new CatalogEntry(R.string.audio, "product_stereo", cat));
		list.addEntry(new CatalogEntry(R.string.blender, "product_blender", cat));
		list.addEntry(new CatalogEntry(R.string.blow_dryer, "product_outlet", cat));
		list.addEntry(new CatalogEntry(R.string.blu_ray_player, "product_dvd", cat));
		list.addEntry(new CatalogEntry(R.string.bug_zapper, "product_zapper", cat));
		list.addEntry(new CatalogEntry(R.string.camera, "product_outlet", cat));
		list.addEntry(new CatalogEntry(R.string.cd_player, "product_stereo", cat));
		list.addEntry(new CatalogEntry(R.string.clock, "product_alarm", cat));
		list.addEntry(new CatalogEntry(R.string.coffee_maker, "product_coffee_maker", cat));
		list.addEntry(new CatalogEntry(R.string.computer, "product_computer", cat));
		list.addEntry(new CatalogEntry(R.string.console, "product_game", cat));
		list.addEntry(new CatalogEntry(R.string.convector, "product_heater", cat));
		list.addEntry(new CatalogEntry(R.string.dvd_player, "product_dvd", cat));
		list.addEntry(new CatalogEntry(R.string.dehumidifier, "product_humidifier", cat));
		list.addEntry(new CatalogEntry(R.string.espresso_maker, "product_coffee_maker", cat));
		list.addEntry(new CatalogEntry(R.string.food_processor, "product_blender", cat));
		list.addEntry(new CatalogEntry(R.string.fountain, "product_fountain", cat));
		list.addEntry(new CatalogEntry(R.string.freezer, "product_outlet", cat));
		list.addEntry(new CatalogEntry(R.string.game_console, "product_game", cat));
		list.addEntry(new CatalogEntry(R.string.heater, "product_heater", cat));
		list.addEntry(new CatalogEntry(R.string.humidifier, "product_humidifier", cat));
		list.addEntry(new CatalogEntry(R.string.insect_trap, "product_zapper", cat));
		list.addEntry(new CatalogEntry(R.string.juicer, "product_blender", cat));
		list.addEntry(new CatalogEntry(R.string.laptop, "product_computer", cat));
		list.addEntry(new CatalogEntry(R.string.microwave, "product_microwave", cat));
		list.addEntry(new CatalogEntry(R.string.mixer, "product_mixer", cat));
		list.addEntry(new CatalogEntry(R.string.monitor, "product_tv", cat));
		list.addEntry(new CatalogEntry(R.string.notebook, "product_laptop", cat));   
        list.addEntry(new CatalogEntry(R.string.outdoor_switch_2, "product_outdoor_switch", cat));
		list.addEntry(new CatalogEntry(R.string.outlet, "product_outlet", cat));
		list.addEntry(new CatalogEntry(R.string.oven, "product_microwave", cat));
		list.addEntry(new CatalogEntry(R.string.pond, "product_pond", cat));
		list.addEntry(new CatalogEntry(R.string.printer, "product_printer", cat));
		list.addEntry(new CatalogEntry(R.string.radiator, "product_heater", cat));
		list.addEntry(new CatalogEntry(R.string.radio, "product_stereo", cat));
		list.addEntry(new CatalogEntry(R.string.record_player, "product_stereo", cat));
		list.addEntry(new CatalogEntry(R.string.security_light, "product_outdoor_switch", cat));
		list.addEntry(new CatalogEntry(R.string.slow_cooker, "product_microwave", cat));
		list.addEntry(new CatalogEntry(R.string.space_heater, "product_heater", cat));
		list.addEntry(new CatalogEntry(R.string.speakers, "product_speaker", cat));
		list.addEntry(new CatalogEntry(R.string.spotlight, "product_outdoor_switch", cat));
		list.addEntry(new CatalogEntry(R.string.stereo, "product_stereo", cat));
		list.addEntry(new CatalogEntry(R.string.subwoofer, "product_speaker", cat));
		list.addEntry(new CatalogEntry(R.string.television, "product_tv", cat));
		list.addEntry(new CatalogEntry(R.string.tv, "product_tv", cat));
		list.addEntry(new CatalogEntry(R.string.video_game, "product_game", cat));
		list.addEntry(new CatalogEntry(R.string.waterfall, "product_pond", cat));
		list.sortByName();
		return list;
	}

	/**
	 * Thermostat names, returned unsorted in the order added.
	 */
	private EntryList buildThermostats() {
		EntryList list = new EntryList();
		DeviceCategory cat = DeviceCategory.Thermostat;
		list.addEntry(new CatalogEntry(R.string.bedroom_thermostat, "product_thermostat", cat));
		list.addEntry(new CatalogEntry(R.string.downstairs_thermostat, "product_thermostat", cat));
		list.addEntry(new CatalogEntry(R.string.guest_thermostat, "product_thermostat", cat));
		list.addEntry(new CatalogEntry(R.string.main_thermostat, "product_thermostat", cat));
		list.addEntry(new CatalogEntry(R.string.my_thermostat, "product_thermostat", cat));
		list.addEntry(new CatalogEntry(R.string.thermostat, "product_thermostat", cat));
		list.addEntry(new CatalogEntry(R.string.upstairs_thermostat, "product_thermostat", cat));
		return list;
	}

	/**
	 * Home names with home_ icon keys; they reuse the Other category and are returned unsorted.
	 */
	public EntryList buildHomes() {
		EntryList list = new EntryList();
		DeviceCategory cat = DeviceCategory.Other;
		list.addEntry(new CatalogEntry(R.string.apartment, "home_apartment", cat));
		list.addEntry(new CatalogEntry(R.string.barn, "home_barn", cat));
		list.addEntry(new CatalogEntry(R.string.beach_house, "home_beach_house", cat));
		list.addEntry(new CatalogEntry(R.string.cabin, "home_cabin", cat));
		list.addEntry(new CatalogEntry(R.string.cottage, "home_cottage", cat));
		list.addEntry(new CatalogEntry(R.string.lake_house, "home_lake_house", cat));
		list.addEntry(new CatalogEntry(R.string.ski, "home_ski", cat));
		return list;
	}

	/**
	 * The checks run in order: a SmartFan gets fan names even if it also has a dimmer config, any
	 * other device with a non-null dimmer config gets light names, then thermostats are matched,
	 * and everything else gets the combined list. The device must not be null, because
	 * getDimmerConfig is called on anything that is not a fan.
	 */
	public EntryList forDevice(AbstractDevice device) {
		if (device instanceof SmartFan) {
			return this.buildFans();
		}
		if (device.getDimmerConfig() != null) {
			return this.buildLights();
		}
		if (device instanceof Thermostat) {
			return this.buildThermostats();
		}
		return this.buildOthers();
	}

	/**
	 * Light, Fan and Thermostat map to their own lists and every other category to the combined
	 * list; switching on a null category throws NullPointerException.
	 */
	public EntryList forCategory(DeviceCategory cat) {
		switch (cat) {
			case Light: return this.buildLights();
			case Fan: return this.buildFans();
			case Thermostat: return this.buildThermostats();
			default: return this.buildOthers();
		}
	}
}
