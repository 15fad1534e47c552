/*
 * A test of the given type that can also carry a string value, which stays null when built with
 * the one-argument constructor.
 */
package com.rentalor.arbor.domain;

public class ArborHeaderTest extends ArborTest
{
  protected String value;
  public ArborHeaderTest(TestTypeEnum testTypeEnum)
  {
    super(testTypeEnum);
  }
  public ArborHeaderTest(TestTypeEnum testTypeEnum, String value)
  {
    super(testTypeEnum);
    this.value = value;
  }
  public String getValue()
  {
    return value;
  }
}
