package app.units;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class TemperatureUnitTest {

  @Test
  public void convertsBetweenAllUnits() {
    assertEquals(32.0, TemperatureUnit.convert(0, TemperatureUnit.Celsius, TemperatureUnit.Fahrenheit), 1e-9);
    assertEquals(100.0, TemperatureUnit.convert(212, TemperatureUnit.Fahrenheit, TemperatureUnit.Celsius), 1e-9);
    assertEquals(10.0, TemperatureUnit.convert(50, TemperatureUnit.Fahrenheit, TemperatureUnit.Celsius), 1e-9);
    assertEquals(273.15, TemperatureUnit.convert(0, TemperatureUnit.Celsius, TemperatureUnit.Kelvin), 1e-9);
    assertEquals(32.0, TemperatureUnit.convert(273.15, TemperatureUnit.Kelvin, TemperatureUnit.Fahrenheit), 1e-9);
    assertEquals(21.5, TemperatureUnit.convert(21.5, TemperatureUnit.Celsius, TemperatureUnit.Celsius), 0);
  }

  @Test
  public void stepsSnapToHalfDegreesCelsiusAndWholeDegreesFahrenheit() {
    TemperatureUnit c = TemperatureUnit.Celsius;
    assertEquals(0.5f, c.getIncrementStep(21f), 1e-4);
    assertEquals(0.5f, c.getDecrementStep(21f), 1e-4);
    assertEquals(0.2f, c.getIncrementStep(21.3f), 1e-4);
    assertEquals(0.3f, c.getDecrementStep(21.3f), 1e-4);
    TemperatureUnit f = TemperatureUnit.Fahrenheit;
    assertEquals(1f, f.getIncrementStep(72f), 1e-4);
    assertEquals(0.4f, f.getIncrementStep(71.6f), 1e-4);
    assertEquals(0.6f, f.getDecrementStep(71.6f), 1e-4);
  }

  @Test
  public void formatsWithoutTrailingZeros() {
    Locale previous = Locale.getDefault();
    Locale.setDefault(Locale.US);
    try {
      assertEquals("1.5°", TemperatureUnit.format(null, 1.5));
      assertEquals("2°", TemperatureUnit.format(null, 2.0));
      assertEquals("0.6°", TemperatureUnit.format(null, 0.55, 1));
      assertEquals("0.25", TemperatureUnit.formatValue(null, 0.25f));
    } finally {
      Locale.setDefault(previous);
    }
  }
}
