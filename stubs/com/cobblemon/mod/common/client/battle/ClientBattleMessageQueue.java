// Stand-in for Cobblemon 1.7 (host): the battle log. Every message added goes to every subscriber as a
// formatted character sequence (class_5481); a new subscriber first gets all earlier messages.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.class_2561;
import net.minecraft.class_5224;
import net.minecraft.class_5481;

public class ClientBattleMessageQueue {
	private final List<class_5481> messages = new ArrayList<>();
	private final List<Function1<class_5481, Unit>> subscribers = new ArrayList<>();

	public synchronized void add(Collection<? extends class_2561> components) {
		for (class_2561 component : components) {
			class_5481 line = new Line(component);
			messages.add(line);
			for (Function1<class_5481, Unit> subscriber : new ArrayList<>(subscribers)) subscriber.invoke(line);
		}
	}

	public synchronized void subscribe(Function1<class_5481, Unit> subscriber) {
		subscribers.add(subscriber);
		for (class_5481 line : new ArrayList<>(messages)) subscriber.invoke(line);
	}

	/** One message line; its characters carry the styles of the message's parts. */
	public static final class Line implements class_5481 {
		private final class_2561 component;

		Line(class_2561 component) {
			this.component = component;
		}

		@Override
		public boolean accept(class_5224 sink) {
			return component.method_30937().accept(sink);
		}
	}
}
