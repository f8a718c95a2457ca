package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service, which isn't served: keeps each logged event with its
 * parameters, for a run to read.
 */
public final class FlurryAgent
{
	/** One logged event; params is empty when none were given. */
	public static final class Event
	{
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params)
		{
			this.name = name;
			this.params = params;
		}
	}

	private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

	public static void logEvent(String event)
	{
		logEvent(event, new HashMap<String, String>());
	}

	public static void logEvent(String event, Map<String, String> params)
	{
		events.add(new Event(event, new HashMap<String, String>(params)));
	}

	public static List<Event> events()
	{
		synchronized (events)
		{
			return new ArrayList<Event>(events);
		}
	}
}
