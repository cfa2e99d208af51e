package com.valtarex.vm;

import java.awt.Window;

/**
 * A viewer program that hosts the virtual media window and keeps track of its windows.
 */
public interface IFaceViewer
{
    void registerWindow(Window window, String szTitle, int nWindowType);
}
