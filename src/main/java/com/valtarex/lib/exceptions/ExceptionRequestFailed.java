package com.valtarex.lib.exceptions;

/**
 * A request that could not be carried out; the message says why.
 */
public class ExceptionRequestFailed extends Exception
{
    public ExceptionRequestFailed(String szMessage)
    {
        super(szMessage);
    }
}
