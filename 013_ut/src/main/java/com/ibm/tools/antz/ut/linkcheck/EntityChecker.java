package com.ibm.tools.antz.ut.linkcheck;

import com.ibm.tools.antz.ut.linkcheck.entities.BundlesEntity;
import com.ibm.tools.antz.ut.linkcheck.entities.Entity;
import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.net.URI;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;

/**
 * EntityChecker checks a single Entity. It is also fairly generic.
 * Its main job is to check which lnks are already in our list to be checked, and add the ones
 * that are not into the list of links to be checked.
 * Entities know how to check themselves, so this is mostly just a wrapper around a list.
 */

public class EntityChecker implements Callable<Entity>
{
	private IehsLinkCheck checker;
	private Set<URI> destinations;
	private CompletionService<Entity> service;
	private Reporter reporter;
	private Entity entity;

	public EntityChecker(IehsLinkCheck checker, Set<URI> destinations, CompletionService<Entity> service, Reporter reporter, Entity entity)
	{
		this.checker = checker;
		this.destinations = destinations;
		this.service = service;
		this.reporter = reporter;
		this.entity = entity;
	}

	@Override
	public Entity call()
	{
		try
		{
			UriMatcher include = checker.isIncluded(entity.getURI());
			UriMatcher ignore = checker.isIgnored(entity.getURI());

			boolean base = entity instanceof BundlesEntity;

			// The flag is true for any entity except the root BundlesEntity when no include
			// matches its URI or some ignore does. The root is never flagged, so the walk always
			// starts even if includes or ignores would exclude it.
			Collection<Link> links = entity.process(reporter, !base && (include == null || ignore != null));

			if (links != null)
			{
				for (Link link : links)
				{
					if (link.isGood())
					{
						// The result of add serves as both the test and the claim. On a
						// synchronized set, two checkers reaching the same URI cannot both queue
						// it, so each destination is checked at most once.
						if (destinations.add(link.getDestination().getURI()))
						{
							// Children must go through the same service so its pending count
							// covers them before this task completes.
							service.submit(new EntityChecker(checker, destinations, service, reporter, link.getDestination()));
						}
					}
				}
			}

			return entity;
		}
		catch (Exception e)
		{
			// Wrapping lets the task loop report which entity failed; the real failure is the
			// cause.
			throw new EntityCheckException(entity, e);
		}
	}

	public class EntityCheckException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		private Entity entity;

		public EntityCheckException(Entity entity, Throwable t)
		{
			super(t);
			this.entity = entity;
		}

		public Entity getEntity()
		{
			return this.entity;
		}
	}
}
