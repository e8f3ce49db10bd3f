/*
 * Maps each AdContainer constant's ordinal to a switch case number: DOWN to 1, UP to 2 and NONE to
 * 3. Each store sits in its own try block, so a constant missing at run time leaves its slot at 0
 * instead of failing class initialisation.
 */
package com.stream.alquran;

final class AnimationDirectionSwitchMap
{
  static final int[] $SwitchMap$com$stream$alquran$AdContainer = new int[AdContainer.values().length];

  static
  {
    try
    {
      $SwitchMap$com$stream$alquran$AdContainer[AdContainer.DOWN.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError1)
    {
    }
    try
    {
      $SwitchMap$com$stream$alquran$AdContainer[AdContainer.UP.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError2)
    {
    }
    try
    {
      $SwitchMap$com$stream$alquran$AdContainer[AdContainer.NONE.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError3)
    {
    }
  }
}
