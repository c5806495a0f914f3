package com.talvotro.roro;

import android.os.Binder;

/** The Binder that a bound client gets, handing it the service. */
public class ServiceBinder<S> extends Binder
{
	private final S service;

	public ServiceBinder(S service)
	{
		this.service = service;
	}

	/**
	 * A Binder handed out this way reaches the service only from clients in the same process.
	 */
	public S getService()
	{
		return service;
	}
}
