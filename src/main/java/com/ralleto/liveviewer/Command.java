package com.ralleto.liveviewer;

/**
 * A control code for the server (PTZ moves, presets, 301 = digital IO poll).
 */
public class Command {
  private int control;

  public Command(int control) {
    this.control = control;
  }

  public int getControl() {
    return control;
  }
}
