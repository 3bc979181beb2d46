/*
 * Defines the practice screens' colors as packed ARGB ints; every value starts with an alpha byte
 * of 0xff, so all are fully opaque. The private constructor means the class holds constants only
 * and is never instantiated.
 */
package com.garrinor.localfixture;

final class PracticeColors {
  static final int CARD = 0xfff1ecde;
  static final int TILE_ICON = 0xff5a704b;
  static final int BORDER = 0xffe2d9c9;
  static final int SCRIPTURE_BORDER = 0xffe5dac6;
  static final int GREEN = 0xff285b4b;
  static final int ANTIQUE_GOLD = 0xff896722;
  static final int TAB_IDLE = 0xff78887d;
  static final int TAB_HIGHLIGHT = 0xffd6e5d8;
  static final int INK = 0xff19382b;
  static final int TAB_SELECTED = 0xff254d3b;
  static final int MUTED = 0xff526259;
  static final int SCRIPTURE = 0xfff4eedf;
  static final int SCRIPTURE_SOURCE = 0xff505d4f;
  static final int LANGUAGE = 0xffe9ecdf;
  static final int PAPER = 0xfff9f5eb;

  private PracticeColors() {}
}
