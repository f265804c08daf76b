/*
 * Turns the service starts Robolectric only records into running service instances for tests. A
 * test triggers starts, then calls runStartedServices or await, inspects an instance through
 * service, and calls destroyAll when done. All state is static: the controllers, the Application
 * they belong to and a start-id counter.
 */
package com.app.acdcsongsalbumcollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the code under test starts, which Robolectric only records. As on a
 * device, each service class has one instance per application, created on its first start and
 * handed each later intent too.
 */
final class ServiceDriver
{
  /**
   * Keyed by the fully qualified class name from each intent's component, so the same class always
   * maps to the same instance.
   */
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private static Application application;
  /**
   * Never reset, so start ids keep rising across calls and tests and each start gets a distinct
   * id.
   */
  private static int startId;

  private ServiceDriver()
  {
  }

  /**
   * Starts each service the application recorded as started since the last call, in order.
   */
  static void runStartedServices(Application app)
  {
    // A different Application means the stored controllers belong to an earlier one, so they are
    // dropped from the map here.
    if (app != application)
    {
      services.clear();
      application = app;
    }
    Intent intent;
    while (null != (intent = shadowOf(app).getNextStartedService()))
    {
      // Only explicit intents are handled, since getComponent() is null for an implicit one.
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(name);
      if (null == controller)
      {
        try
        {
          // create() runs onCreate, which happens only on a class's first start.
          controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        }
        catch (ClassNotFoundException e)
        {
          // A class name that cannot be loaded becomes a test failure.
          throw new AssertionError(e);
        }
        services.put(name, controller);
      }
      // Runs onStartCommand with flags 0; for example, a service's first and second starts get ids
      // 1 and 2.
      controller.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /**
   * Returns the running instance of the service class, or null.
   */
  static <T extends Service> T service(Class<T> cls)
  {
    ServiceController<? extends Service> controller = services.get(cls.getName());
    return null == controller ? null : cls.cast(controller.get());
  }

  /**
   * Destroys every service started through this driver, so that none stays registered with the
   * broadcast manager, which outlives each test.
   */
  static void destroyAll()
  {
    for (ServiceController<? extends Service> controller : services.values())
      controller.destroy();
    // Clearing after destroying means service() returns null for every class until a service is
    // started again.
    services.clear();
  }

  /**
   * Runs the main looper and the started services until the condition holds, failing once the
   * timeout has passed.
   */
  static void await(BooleanSupplier condition, long timeoutMs)
  {
    // The deadline is checked only after the condition, so the condition is tested at least once,
    // even with a timeout of 0.
    long end = System.currentTimeMillis() + timeoutMs;
    while (true)
    {
      // Idling the main looper first runs posted work, which may start services that the next line
      // then runs in the same pass.
      shadowOf(Looper.getMainLooper()).idle();
      runStartedServices(RuntimeEnvironment.getApplication());
      if (condition.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("Condition not met within " + timeoutMs + " ms");
      try
      {
        // The pause gives background threads time to progress before the next check.
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }
}
