/* Stand-in product (simulated device), start: the attribute database of each product type the app handles, one table per type, worked out from the services and characteristics the app's device features look up (ProductDevice's component list per type), with the few rules by which a write changes other state (power draw follows on/off, resets clear counters, momentary commands fall back). */
package standin.product;

import com.cyritro.sweetblue.utils.Uuids;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class ProductCatalog
{
	private static final int R = AccessoryDatabase.PERM_READ;
	private static final int W = AccessoryDatabase.PERM_WRITE;
	private static final int RW = R | W;
	private static final int RE = R | AccessoryDatabase.PERM_EVENT;
	private static final int RWE = RW | AccessoryDatabase.PERM_EVENT;

	// HAP services and characteristics
	public static final UUID LIGHTBULB = hap(0x43), OUTLET = hap(0x47), SWITCH = hap(0x49), THERMOSTAT = hap(0x4A), FAN_V2 = hap(0xB7),
			STATELESS_SWITCH = hap(0x89), BATTERY = hap(0x96);
	public static final UUID ON = hap(0x25), BRIGHTNESS = hap(0x08), HUE = hap(0x13), SATURATION = hap(0x2F), ACTIVE = hap(0xB0),
			ROTATION_SPEED = hap(0x29), CURRENT_STATE = hap(0x0F), CURRENT_HUMIDITY = hap(0x10), CURRENT_TEMPERATURE = hap(0x11),
			TARGET_STATE = hap(0x33), TARGET_HUMIDITY = hap(0x34), TARGET_TEMPERATURE = hap(0x35), DISPLAY_UNITS = hap(0x36);

	// The app's own services (com.miraro.connected.device: BleUuids and the features)
	private static final String POWER_BASE = "00000000-FAC9-4D62-ADF4-E764D0A8B39D";
	public static final UUID POWER = Uuids.fromInt("6747C101", POWER_BASE), POWER_WATTS = Uuids.fromInt("6747C102", POWER_BASE),
			POWER_ENERGY = Uuids.fromInt("6747C103", POWER_BASE), POWER_SAMPLES = Uuids.fromInt("6747C104", POWER_BASE),
			POWER_SECONDS = Uuids.fromInt("6747C105", POWER_BASE), POWER_RESET = Uuids.fromInt("6747C106", POWER_BASE);
	public static final UUID SCHEDULE_SERVICE = uuid("221EEE01-AE7E-49D5-B66D-1FDF3887D491"), SCHEDULE = uuid("221EEE02-AE7E-49D5-B66D-1FDF3887D491");
	public static final UUID TIME_SERVICE = uuid("DA0BAD01-8F1E-4E75-AC36-819310881B12"), TIME = uuid("DA0BAD02-8F1E-4E75-AC36-819310881B12");
	public static final UUID INDEX = uuid("fed76a00-cefb-2ebb-b144-d9d012e20f6d");
	public static final UUID INFO = uuid("b1070e01-e88c-4bd5-baf1-bb4986eb02eb"), INFO_COMMAND = uuid("b1070e02-e88c-4bd5-baf1-bb4986eb02eb"),
			INFO_MODEL = uuid("b1070e03-e88c-4bd5-baf1-bb4986eb02eb"), INFO_SERIAL = uuid("b1070e04-e88c-4bd5-baf1-bb4986eb02eb");
	public static final UUID SECONDARY = uuid("087ce301-aa3a-4cd9-bc24-7422e5153d23"), SECONDARY_ROLE = uuid("087ce302-aa3a-4cd9-bc24-7422e5153d23"),
			SECONDARY_LIST = uuid("087ce303-aa3a-4cd9-bc24-7422e5153d23"), SECONDARY_MASTER = uuid("087ce304-aa3a-4cd9-bc24-7422e5153d23"),
			SECONDARY_CONTROL = uuid("087ce305-aa3a-4cd9-bc24-7422e5153d23");
	public static final UUID DIMMER = uuid("2b754d01-2491-40ba-8aa1-9495284655dc"), DIMMER_POWER = uuid("2b754d02-2491-40ba-8aa1-9495284655dc"),
			DIMMER_CONFIGURABLES = uuid("2b754d03-2491-40ba-8aa1-9495284655dc"), DIMMER_SCHEDULE = uuid("2b754d04-2491-40ba-8aa1-9495284655dc"),
			DIMMER_BRIGHTNESS = uuid("2b754d05-2491-40ba-8aa1-9495284655dc"), DIMMER_ACTIVE = uuid("2b754d06-2491-40ba-8aa1-9495284655dc"),
			DIMMER_TARGETS = uuid("2b754d07-2491-40ba-8aa1-9495284655dc");
	public static final UUID FILTER = uuid("4f61aa01-40f5-4ed9-8968-5c99c3de8a6e"), FILTER_LIFETIME = uuid("4f61aa02-40f5-4ed9-8968-5c99c3de8a6e"),
			FILTER_RUNTIME = uuid("4f61aa03-40f5-4ed9-8968-5c99c3de8a6e"), FILTER_RESET = uuid("4f61aa04-40f5-4ed9-8968-5c99c3de8a6e"),
			FILTER_CHANGED = uuid("4f61aa05-40f5-4ed9-8968-5c99c3de8a6e");
	public static final UUID DIAGNOSTICS = uuid("ae588f01-4f32-4f78-9d55-33c07f4691ef");
	public static final UUID DISPLAY = uuid("431e0501-0b35-411f-b490-977a11589b51"), DISPLAY_POWER = uuid("431e0504-0b35-411f-b490-977a11589b51");
	public static final UUID THERMOSTAT_FAN = uuid("5e6d4201-a846-4fc3-99f4-096271961ef8"), THERMOSTAT_LOCK = uuid("26eee901-eb72-45ab-bd43-bd2b3ca3cb60");
	public static final UUID TUNING = uuid("8442c201-4c27-4fda-9f4c-4d2368f6785b"), OVERRIDE = uuid("ceb91e01-ad0f-48fe-aeec-042e02381611");

	/**
	 * The product types a setting may name, with the name prefix by which the app tells them apart
	 * (DeviceManager.onDeviceDiscovered) and the model id (ProductType).
	 */
	public enum Type
	{
		SWITCH("switch", "switch-", "IDEV0001"),
		SOCKET("socket", "socket-", "IDEV0002"),
		OUTDOOR_SWITCH("outdoor", "outswitch-", "IDEV0004"),
		DIMMER("dimmer", "dimmer-", "IDEV0009"),
		OUTLET("outlet", "outlet-", "IDEV0010"),
		WALL_SWITCH("wallswitch", "wallswitch-", "IDEV0008"),
		THERMOSTAT("thermostat", "thermostat-", "IDEV0005"),
		INSTANT_SWITCH("instantswitch", "instantsw-", "IDEV0020"),
		FAN_SWITCH("fan", "fan-", "IDEV0023");

		public final String setting;
		public final String namePrefix;
		public final String model;

		Type(String setting, String namePrefix, String model)
		{
			this.setting = setting;
			this.namePrefix = namePrefix;
			this.model = model;
		}

		public static Type fromSetting(String name)
		{
			for (Type t : values())
			{
				if (t.setting.equalsIgnoreCase(name.trim()) || t.name().equalsIgnoreCase(name.trim()))
					return t;
			}
			throw new IllegalArgumentException("Unknown stand-in product type '" + name + "'; known: switch, socket, outdoor, dimmer, outlet, wallswitch, thermostat, instantswitch, fan");
		}
	}

	private ProductCatalog() {}

	/**
	 * A stand-in product of this type with its whole attribute database.
	 */
	public static StandInProduct create(Type type, String pairingId, String setupCode, String firmwareRevision)
	{
		final String name = type.namePrefix + pairingId.replace(":", "").substring(6).toLowerCase();
		final StandInProduct product = new StandInProduct(name, pairingId, setupCode, type.model, firmwareRevision);
		final Table t = new Table(product.database());
		t.svc(TIME_SERVICE).c(TIME, RW, "Time", "");
		if (type != Type.INSTANT_SWITCH)
		{
			t.svc(SCHEDULE_SERVICE).c(SCHEDULE, RWE, "Schedules", msgpackArray());
			t.svc(INFO).c(INFO_COMMAND, W, "Info Command", 0).c(INFO_MODEL, R, "Model Name", base64(type.model))
					.c(INFO_SERIAL, R, "Serial", base64(pairingId.replace(":", "")));
			// The info command 4,1,0 asks for the product's statistics: the serial characteristic
			// then holds them as JSON.
			t.db.setWriteRule(t.db.find(INFO, INFO_COMMAND), (db, c, value) ->
			{
				if (value instanceof byte[] && Arrays.equals((byte[]) value, new byte[] { 4, 1, 0 }))
					db.set(db.find(INFO, INFO_SERIAL), ("{\"controllers\":" + product.controllerCount() + ",\"sessions\":" + product.sessionCount() + "}").getBytes(StandardCharsets.UTF_8));
				return value;
			});
		}
		switch (type)
		{
			case SWITCH:
				t.svc(SWITCH).c(ON, RWE, "On", false);
				nightLight(t);
				power(t, -1);
				secondary(t);
				powerFollows(t.db, t.db.find(SWITCH, ON), -1);
				break;
			case OUTDOOR_SWITCH:
				t.svc(SWITCH).c(ON, RWE, "On", false);
				power(t, -1);
				secondary(t);
				powerFollows(t.db, t.db.find(SWITCH, ON), -1);
				break;
			case WALL_SWITCH:
				t.svc(SWITCH).c(ON, RWE, "On", false);
				nightLight(t);
				secondary(t);
				break;
			case SOCKET:
			case DIMMER:
				t.svc(LIGHTBULB).c(ON, RWE, "On", false).c(BRIGHTNESS, RWE, "Brightness", 100);
				nightLight(t);
				dimmer(t);
				secondary(t);
				break;
			case OUTLET:
				for (int i = 1; i <= 2; i++)
				{
					t.svc(OUTLET).c(ON, RWE, "On", false).c(INDEX, R, "Outlet", i);
					power(t, i);
					powerFollows(t.db, t.db.services(OUTLET).get(i - 1).find(ON), i);
				}
				nightLight(t);
				secondary(t);
				break;
			case FAN_SWITCH:
				t.svc(FAN_V2).c(ACTIVE, RWE, "Active", false).c(ROTATION_SPEED, RWE, "Rotation Speed", 33L);
				t.svc(LIGHTBULB).c(ON, RWE, "On", false).c(BRIGHTNESS, RWE, "Brightness", 100);
				nightLight(t);
				dimmer(t);
				secondary(t);
				power(t, 1);
				power(t, 2);
				t.db.setWriteRule(t.db.find(FAN_V2, ROTATION_SPEED), (db, c, value) -> value instanceof byte[] ? (Object) firstInt((byte[]) value) : value);
				powerFollows(t.db, t.db.find(FAN_V2, ACTIVE), 1);
				powerFollows(t.db, t.db.find(LIGHTBULB, ON), 2);
				break;
			case THERMOSTAT:
				thermostat(t);
				break;
			case INSTANT_SWITCH:
				t.svc(STATELESS_SWITCH).c(hap(0x73), RE, "Programmable Switch Event", 0);
				t.svc(BATTERY).c(hap(0x68), RE, "Battery Level", 100).c(hap(0x79), RE, "Status Low Battery", 0);
				break;
		}
		return product;
	}

	private static void nightLight(Table t)
	{
		t.svc(LIGHTBULB).c(ON, RWE, "Night Light", false).c(HUE, RWE, "Hue", 0).c(SATURATION, RWE, "Saturation", 0).c(BRIGHTNESS, RWE, "Brightness", 100);
	}

	private static void secondary(Table t)
	{
		t.svc(SECONDARY).c(SECONDARY_ROLE, RE, "Switch Role", 3).c(SECONDARY_LIST, RE, "Secondaries", msgpackArray())
				.c(SECONDARY_MASTER, RWE, "Master Info", msgpackArray()).c(SECONDARY_CONTROL, RW, "Control", new byte[0]);
	}

	/**
	 * Records an instant switch (its pairing id) as the product's secondary, in place of an earlier
	 * record of it: connected, enabled and fully charged in the secondary list, and controlling the
	 * service with this iid in the master info.
	 */
	public static void addSecondary(AccessoryDatabase db, String key, long serviceIid) throws IOException
	{
		removeSecondary(db, key);
		final Value entry = ValueFactory.newMap(ValueFactory.newInteger(1), ValueFactory.newInteger(4), ValueFactory.newInteger(2), ValueFactory.newBoolean(true),
				ValueFactory.newInteger(8), ValueFactory.newInteger(100), ValueFactory.newInteger(9), ValueFactory.newString(key),
				ValueFactory.newInteger(10), ValueFactory.newString(Type.INSTANT_SWITCH.model));
		edit(db, db.find(SECONDARY, SECONDARY_LIST), -1, null, entry);
		edit(db, db.find(SECONDARY, SECONDARY_MASTER), -1, null, ValueFactory.newMap(ValueFactory.newInteger(1),
				ValueFactory.newBinary(key.getBytes(StandardCharsets.UTF_8)), ValueFactory.newInteger(2), ValueFactory.newInteger(serviceIid)));
	}

	/**
	 * Unpairs a secondary switch: drops the entry with this key from the product's secondary list
	 * (key 9) and master info (key 1).
	 */
	public static void removeSecondary(AccessoryDatabase db, String key) throws IOException
	{
		edit(db, db.find(SECONDARY, SECONDARY_LIST), 9, key, null);
		edit(db, db.find(SECONDARY, SECONDARY_MASTER), 1, key, null);
	}

	/** Rewrites a MessagePack array of maps without the entries whose field holds key, and with added at its end. */
	private static void edit(AccessoryDatabase db, AccessoryDatabase.Characteristic c, int field, String key, Value added) throws IOException
	{
		if (c == null)
			return;
		final List<Value> kept = new ArrayList<>();
		for (Value entry : MessagePack.newDefaultUnpacker((byte[]) c.value()).unpackValue().asArrayValue())
		{
			final Value v = entry.asMapValue().map().get(ValueFactory.newInteger(field));
			final String k = v == null ? null : v.isBinaryValue() ? new String(v.asBinaryValue().asByteArray(), StandardCharsets.UTF_8) : v.isStringValue() ? v.asStringValue().asString() : null;
			if (key == null || !key.equals(k))
				kept.add(entry);
		}
		if (added != null)
			kept.add(added);
		final MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
		p.packValue(ValueFactory.newArray(kept));
		p.close();
		db.set(c, p.toByteArray());
	}

	private static void dimmer(Table t)
	{
		t.svc(DIMMER).c(DIMMER_POWER, W, "Power", false).c(DIMMER_CONFIGURABLES, RWE, "Configurables", msgpackArray(10, 100, 0))
				.c(DIMMER_SCHEDULE, RW, "Schedule", new byte[0]).c(DIMMER_BRIGHTNESS, RE, "Brightness", 100)
				.c(DIMMER_ACTIVE, RE, "Active", false).c(DIMMER_TARGETS, RE, "Targets", msgpackArray(10, 100));
		// Writing true to power turns the load on (the dimming test); the command itself does not stay set.
		t.db.setWriteRule(t.db.find(DIMMER, DIMMER_POWER), (db, c, value) ->
		{
			if (Boolean.TRUE.equals(value))
				db.set(db.find(LIGHTBULB, ON), Boolean.TRUE);
			return Boolean.FALSE;
		});
	}

	/**
	 * The power-use service; index -1 is the product's only one (no index characteristic).
	 */
	private static void power(Table t, int index)
	{
		t.svc(POWER).c(POWER_WATTS, RE, "Power", 0.0).c(POWER_ENERGY, RE, "Energy", 0.0).c(POWER_SAMPLES, RE, "Samples", 0L)
				.c(POWER_SECONDS, RE, "Seconds", 0L).c(POWER_RESET, W, "Reset", false);
		if (index >= 0)
			t.c(INDEX, R, "Outlet", index);
		final AccessoryDatabase.Service service = t.service;
		// A reset clears the counters; the command itself does not stay set.
		t.db.setWriteRule(service.find(POWER_RESET), (db, c, value) ->
		{
			if (Boolean.TRUE.equals(value))
			{
				db.set(service.find(POWER_ENERGY), 0.0);
				db.set(service.find(POWER_SAMPLES), 0L);
				db.set(service.find(POWER_SECONDS), 0L);
			}
			return Boolean.FALSE;
		});
	}

	/**
	 * The load's draw follows its on/off characteristic: 60 W on, 0 W off.
	 */
	private static void powerFollows(AccessoryDatabase db, AccessoryDatabase.Characteristic on, int index)
	{
		AccessoryDatabase.Service power = null;
		for (AccessoryDatabase.Service s : db.services(POWER))
		{
			final AccessoryDatabase.Characteristic i = s.find(INDEX);
			if (index < 0 || (i != null && ((Number) i.value()).intValue() == index))
				power = s;
		}
		final AccessoryDatabase.Characteristic watts = power.find(POWER_WATTS);
		final AccessoryDatabase.Characteristic energy = power.find(POWER_ENERGY);
		final AccessoryDatabase.Characteristic samples = power.find(POWER_SAMPLES);
		db.setWriteRule(on, (d, c, value) ->
		{
			final boolean nowOn = Boolean.TRUE.equals(value) || (value instanceof Number && ((Number) value).intValue() != 0);
			if (nowOn != Boolean.TRUE.equals(watts.value() instanceof Number && ((Number) watts.value()).doubleValue() > 0))
			{
				d.set(watts, nowOn ? 60.0 : 0.0);
				d.set(samples, ((Number) samples.value()).longValue() + 1);
				if (!nowOn)
					d.set(energy, ((Number) energy.value()).doubleValue() + 0.001);
			}
			return value;
		});
	}

	private static void thermostat(Table t)
	{
		t.svc(THERMOSTAT).c(DISPLAY_UNITS, RWE, "Temperature Display Units", 0).c(CURRENT_TEMPERATURE, RE, "Current Temperature", 21.0f)
				.c(TARGET_TEMPERATURE, RWE, "Target Temperature", 21.0f).c(CURRENT_STATE, RE, "Current Heating Cooling State", 0)
				.c(TARGET_STATE, RWE, "Target Heating Cooling State", 0).c(CURRENT_HUMIDITY, RE, "Current Relative Humidity", 45.0f)
				.c(TARGET_HUMIDITY, RWE, "Target Relative Humidity", 45.0f);
		t.svc(THERMOSTAT_LOCK).c(uuid("26eee902-eb72-45ab-bd43-bd2b3ca3cb60"), RWE, "Lock", false);
		t.svc(DIAGNOSTICS).c(uuid("ae588f02-4f32-4f78-9d55-33c07f4691ef"), RE, "Sensor", 0).c(uuid("ae588f03-4f32-4f78-9d55-33c07f4691ef"), RE, "Active", false)
				.c(uuid("ae588f04-4f32-4f78-9d55-33c07f4691ef"), RE, "System Type", 1).c(uuid("ae588f05-4f32-4f78-9d55-33c07f4691ef"), RE, "Mode", 0)
				.c(uuid("ae588f06-4f32-4f78-9d55-33c07f4691ef"), RE, "Unit", 0).c(uuid("ae588f07-4f32-4f78-9d55-33c07f4691ef"), RE, "Flagged", false);
		t.svc(FILTER).c(FILTER_LIFETIME, RWE, "Filter Lifetime", 90).c(FILTER_RUNTIME, RE, "Filter Runtime", 12)
				.c(FILTER_RESET, W, "Filter Reset", false).c(FILTER_CHANGED, RE, "Filter Changed", false);
		t.svc(THERMOSTAT_FAN).c(uuid("5e6d4202-a846-4fc3-99f4-096271961ef8"), RWE, "Fan Mode", 0);
		t.svc(TUNING).c(uuid("8442c202-4c27-4fda-9f4c-4d2368f6785b"), RWE, "Offset", 0.0f).c(uuid("8442c203-4c27-4fda-9f4c-4d2368f6785b"), RWE, "Span", 1.0f)
				.c(uuid("8442c204-4c27-4fda-9f4c-4d2368f6785b"), RWE, "Deadband", 1.0f).c(uuid("8442c205-4c27-4fda-9f4c-4d2368f6785b"), RWE, "Recovery Rate", 0);
		t.svc(DISPLAY).c(uuid("431e0502-0b35-411f-b490-977a11589b51"), RWE, "Display Brightness", 80).c(uuid("431e0503-0b35-411f-b490-977a11589b51"), RE, "Screen", 0)
				.c(DISPLAY_POWER, W, "Display Power", false).c(uuid("431e0505-0b35-411f-b490-977a11589b51"), RWE, "Inactivity Timeout", 60)
				.c(uuid("431e0506-0b35-411f-b490-977a11589b51"), RE, "Idle", false);
		t.svc(OVERRIDE).c(uuid("ceb91e02-ad0f-48fe-aeec-042e02381611"), RWE, "Override", new byte[] { (byte) 0x81, 1, 0 });

		final AccessoryDatabase db = t.db;
		final AccessoryDatabase.Characteristic current = db.find(THERMOSTAT, CURRENT_TEMPERATURE);
		final AccessoryDatabase.Characteristic target = db.find(THERMOSTAT, TARGET_TEMPERATURE);
		final AccessoryDatabase.Characteristic mode = db.find(THERMOSTAT, TARGET_STATE);
		final AccessoryDatabase.Characteristic running = db.find(THERMOSTAT, CURRENT_STATE);
		// What the system runs follows the mode and the setpoint: heat (1) below it, cool (2) above.
		final AccessoryDatabase.WriteRule runningFollows = (d, c, value) ->
		{
			final int m = c == mode ? ((Number) value).intValue() : ((Number) mode.value()).intValue();
			final float setpoint = c == target ? ((Number) value).floatValue() : ((Number) target.value()).floatValue();
			final float now = ((Number) current.value()).floatValue();
			final int state = m == 0 ? 0 : now < setpoint && m != 2 ? 1 : now > setpoint && m != 1 ? 2 : 0;
			if (((Number) running.value()).intValue() != state)
				d.set(running, state);
			return value;
		};
		db.setWriteRule(mode, runningFollows);
		db.setWriteRule(target, runningFollows);
		final AccessoryDatabase.Service filter = db.services(FILTER).get(0);
		db.setWriteRule(filter.find(FILTER_RESET), (d, c, value) ->
		{
			if (Boolean.TRUE.equals(value))
			{
				d.set(filter.find(FILTER_RUNTIME), 0);
				d.set(filter.find(FILTER_CHANGED), Boolean.TRUE);
			}
			return Boolean.FALSE;
		});
		db.setWriteRule(db.find(DISPLAY, DISPLAY_POWER), (d, c, value) -> Boolean.FALSE);
	}

	// ---- helpers

	/**
	 * Adds services and characteristics in order; c() adds to the last service.
	 */
	private static final class Table
	{
		final AccessoryDatabase db;
		AccessoryDatabase.Service service;

		Table(AccessoryDatabase db)
		{
			this.db = db;
		}

		Table svc(UUID type)
		{
			service = db.addService(type);
			return this;
		}

		Table c(UUID type, int permissions, String name, Object value)
		{
			db.addCharacteristic(service, type, permissions, name, value);
			return this;
		}
	}

	static UUID hap(int type)
	{
		return AccessoryDatabase.hapType(type);
	}

	private static UUID uuid(String s)
	{
		return UUID.fromString(s);
	}

	private static String base64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	static byte[] msgpackArray(int... values)
	{
		try
		{
			final MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
			p.packArrayHeader(values.length);
			for (int v : values)
				p.packInt(v);
			p.close();
			return p.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first number of a MessagePack array (the fan speed as the app writes it), as a Long.
	 */
	private static Long firstInt(byte[] data)
	{
		try
		{
			final MessageUnpacker u = MessagePack.newDefaultUnpacker(data);
			return u.unpackArrayHeader() > 0 ? u.unpackLong() : 0L;
		}
		catch (IOException e)
		{
			return 0L;
		}
	}
}
