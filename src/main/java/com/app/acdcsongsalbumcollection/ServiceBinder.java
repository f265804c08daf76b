/*
 * Wraps a service instance so that a client bound in the same process can call it directly through
 * getService.
 */
package com.app.acdcsongsalbumcollection;

import android.os.Binder;

/**
 * The binder a service returns from onBind, giving the service itself to a client bound in the
 * same process.
 */
public class ServiceBinder<T> extends Binder
{
  private final T service;

  ServiceBinder(T service)
  {
    this.service = service;
  }

  public T getService()
  {
    return service;
  }
}
