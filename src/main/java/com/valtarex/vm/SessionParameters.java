package com.valtarex.vm;

/**
 * The parameters a hosting program hands to the virtual media window. The client that runs on its
 * own passes none.
 */
public class SessionParameters
{
}
