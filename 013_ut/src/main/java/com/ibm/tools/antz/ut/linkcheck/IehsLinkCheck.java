/*
 * Runs the link check as an Ant task: it validates its attributes, loads bundles from the Eclipse
 * directory, then seeds a completion service with one EntityChecker for a BundlesEntity. Each
 * checker processes its entity and submits further checkers for good link destinations not yet in
 * a shared synchronized set of URIs. The task thread takes finished futures until the pending
 * count reaches zero, logs any failures, and then calls complete on the reporter. getLink turns
 * raw link text into Link objects by scheme, and isIncluded and isIgnored consult matchers built
 * from nested include and ignore elements.
 */
package com.ibm.tools.antz.ut.linkcheck;

import com.ibm.tools.antz.ut.Util;
import com.ibm.tools.antz.ut.bundles.Bundles;
import com.ibm.tools.antz.ut.linkcheck.entities.BundlesEntity;
import com.ibm.tools.antz.ut.linkcheck.entities.Entity;
import com.ibm.tools.antz.ut.linkcheck.entities.HttpEntity;
import com.ibm.tools.antz.ut.linkcheck.entities.IehsEntity;
import com.ibm.tools.antz.ut.linkcheck.entities.UnknownEntity;
import com.ibm.tools.antz.ut.linkcheck.reporters.DbReporter;
import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * IehsLinkCheck is the actual link checker task itself.
 * It is a small wrapper around a thread pool to actually do the processing, and has reporting functionalities to generate a result report.
 */

public class IehsLinkCheck extends Task
{
	private File eclipse_dir;
	private File report_dir;
	private String url;
	private boolean external = true;
	/**
	 * Filled by createIgnore and createInclude as Ant adds nested elements; both are scanned in
	 * insertion order and the first matcher that matches wins.
	 */
	private List<UriMatcher> ignores = new ArrayList<UriMatcher>();
	private List<UriMatcher> includes = new ArrayList<UriMatcher>();
	private Bundles bundles;

	@Override
	public void execute()
	{
		usage();

		this.bundles = new Bundles();
		this.bundles.loadFromEclipse(this.eclipse_dir);

		// Checkers on pool threads add to this set at the same time, so it must be synchronized;
		// the add that returns true is the one that schedules a URI, so each URI is checked once.
		Set<URI> destinations = Collections.synchronizedSet(new HashSet<URI>());

		Reporter reporter = new DbReporter(this, this.report_dir, this.url, this.eclipse_dir);

		CompletionService<Entity> base_service = Util.newCompletionService();
		// The wrapper counts tasks submitted but not yet taken, including those submitted by
		// checkers from pool threads, so the loop below can tell when all work is done.
		PendingCompletionService<Entity> service = new PendingCompletionService<Entity>(base_service);

		Entity first_entity = new BundlesEntity(this);

		service.submit(new EntityChecker(this, destinations, service, reporter, first_entity));

		// A checker submits its children inside call, before its own future completes, so the
		// count cannot reach zero while any descendant is still unsubmitted.
		while (service.getPendingCount() > 0)
		{
			try
			{
				Future<Entity> future = service.take();

				// get rethrows any exception from call, wrapped in an ExecutionException.
				future.get();
			}
			catch (InterruptedException e)
			{
				//do nothing
			}
			catch (ExecutionException e)
			{
				Throwable cause = e.getCause();

				// EntityChecker wraps every failure in EntityCheckException, so the failing entity
				// can be named and the inner cause logged.
				if (cause instanceof EntityChecker.EntityCheckException)
				{
					Entity entity = ((EntityChecker.EntityCheckException) cause).getEntity();
					log("Error checking " + entity.getURI(), cause.getCause(), Project.MSG_ERR);
					cause.getCause().printStackTrace();
				}
				else
				{
					log("Error checking unknown entity", e, Project.MSG_ERR);
				}
			}
		}

		// Runs only after every submitted task has been taken, so the reporter has seen all
		// entities.
		reporter.complete();
	}

	private void usage()
	{
		if (this.report_dir == null)
		{
			throw new BuildException("dest attribute must be specified.");
		}
		if (this.eclipse_dir == null)
		{
			throw new BuildException("eclipsedir attribute must be specified.");
		}
		if (!this.eclipse_dir.isDirectory())
		{
			throw new BuildException("eclipsedir must exist and be a directory.");
		}
	}

	public Bundles getBundles()
	{
		return this.bundles;
	}

	public String[] splitIehsUri(URI uri)
	{
		if (uri.getScheme().equals("iehs"))
		{
			String part = uri.getPath();

			if (part.startsWith("/topic/"))
			{
				int slash = part.indexOf('/', 7);

				if (slash > -1)
				{
					String bundle = part.substring(7, slash);

					String subpath = part.substring(slash + 1);

					return new String[] {
							bundle, subpath
					};
				}
				else
				{
					throw new IllegalArgumentException("Bad url within iehs, could not extract plugin part, or no subpath exists: " + uri);
				}
			}
			else
			{
				throw new IllegalArgumentException("Bad url within iehs, path does not start with topic: " + uri);
			}
		}
		else
		{
			throw new BuildException("Tried to access an external url as a bundle: " + uri);
		}
	}

	public UriMatcher isIgnored(URI uri)
	{
		for (UriMatcher ignore : this.ignores)
		{
			if (ignore.matches(uri))
			{
				return ignore;
			}
		}

		// null means no ignore rule matched.
		return null;
	}

	public UriMatcher isIncluded(URI uri)
	{
		// With no include rules every URI counts as included; the fresh matcher is unconfigured
		// and serves only as a non-null result, because calling matches on it would throw
		// BuildException.
		if (this.includes.isEmpty())
		{
			return new UriMatcher();
		}

		for (UriMatcher include : this.includes)
		{
			if (include.matches(uri))
			{
				return include;
			}
		}

		return null;
	}

	public Link getLink(Entity source, String uri)
	{
		// "javascript:" is 11 characters long, so the rest becomes the scheme-specific part of an
		// UnknownEntity with no fragment.
		if (uri.startsWith("javascript:"))
		{
			try
			{
				URI destination = new URI("javascript", uri.substring(11), null);

				return new Link(source, new UnknownEntity(destination), null, uri);
			}
			catch (URISyntaxException e)
			{
				this.log("Could not create javascript uri \"" + uri + "\" from " + source.getURI(), e, Project.MSG_ERR);

				return new Link(source, uri);
			}
		}

		URI destination;
		String fragment = null;

		// A bare "#sec" points into the source itself: the destination is the source URI and the
		// fragment is "sec".
		if (uri.startsWith("#"))
		{
			destination = source.getURI();
			fragment = uri.substring(1);
		}
		else
		{
			int ix = uri.indexOf('#');

			if (ix > -1)
			{
				fragment = uri.substring(ix + 1);
			}
			else
			{
				ix = uri.length();
			}

			try
			{
				destination = source.getURI().resolve(uri.substring(0, ix).trim().replace(" ", "%20").replace('\\', '/'));
			}
			catch (IllegalArgumentException e)
			{
				this.log("Could not resolve uri \"" + uri + "\" from " + source.getURI(), e, Project.MSG_ERR);
				e.printStackTrace();

				return new Link(source, uri);
			}

			// Rebuilding from the other components drops any fragment, so the destination names
			// only the document.
			if (destination.getFragment() != null) {
				try
				{
					destination = new URI(destination.getScheme(), destination.getUserInfo(), destination.getHost(), destination.getPort(), destination.getPath(), destination.getQuery(), null);
				}
				catch (URISyntaxException e)
				{
					throw new BuildException("Could not remove fragment from uri", e);
				}
			}

		}

		// Schemes starting with "http" cover both http and https; an iehs URI outside /topic/
		// becomes a bad link, and any other scheme becomes an UnknownEntity.
		if (destination.getScheme().equals("iehs"))
		{
			if (destination.getPath().startsWith("/topic/"))
			{
				return new Link(source, new IehsEntity(this, destination), fragment, uri);
			}
			else
			{
				return new Link(source, uri);
			}
		}
		else if (destination.getScheme().startsWith("http"))
		{
			return new Link(source, new HttpEntity(this, destination), fragment, uri);
		}
		else
		{
			return new Link(source, new UnknownEntity(destination), fragment, uri);
		}
	}

	public boolean getExternal()
	{
		return this.external;
	}

	public void setEclipseDir(File eclipse_dir)
	{
		this.eclipse_dir = eclipse_dir;
	}

	/**
	 * The dest and reportdir attributes set the same field, so whichever setter runs last wins.
	 */
	public void setDest(File dest)
	{
		this.report_dir = dest;
	}

	public void setReportDir(File report_dir)
	{
		this.report_dir = report_dir;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setExternal(boolean external)
	{
		this.external = external;
	}

	public UriMatcher createIgnore()
	{
		UriMatcher ignore = new UriMatcher();

		this.ignores.add(ignore);

		return ignore;
	}

	public UriMatcher createInclude()
	{
		UriMatcher include = new UriMatcher();

		this.includes.add(include);

		return include;
	}

	private class PendingCompletionService<V> implements CompletionService<V>
	{
		CompletionService<V> service;

		AtomicInteger count = new AtomicInteger();

		public PendingCompletionService(CompletionService<V> service)
		{
			this.service = service;
		}

		public int getPendingCount()
		{
			return this.count.get();
		}

		@Override
		public Future<V> submit(Callable<V> task)
		{
			// The count is raised before the delegate can run the task, else a pool thread could
			// finish it and the loop take it before it is counted; a rejected submit takes it back.
			this.count.incrementAndGet();

			try
			{
				return this.service.submit(task);
			}
			catch (RuntimeException e)
			{
				this.count.decrementAndGet();
				throw e;
			}
		}

		@Override
		public Future<V> submit(Runnable task, V result)
		{
			this.count.incrementAndGet();

			try
			{
				return this.service.submit(task, result);
			}
			catch (RuntimeException e)
			{
				this.count.decrementAndGet();
				throw e;
			}
		}

		@Override
		public Future<V> take() throws InterruptedException
		{
			// The count is lowered only after take returns a future, so it stays above zero while
			// the loop is blocked waiting.
			Future<V> future = this.service.take();

			this.count.decrementAndGet();

			return future;
		}

		@Override
		public Future<V> poll()
		{
			Future<V> future = this.service.poll();

			// A null result consumed nothing, so the count is left unchanged.
			if (future != null)
			{
				this.count.decrementAndGet();
			}

			return future;
		}

		@Override
		public Future<V> poll(long timeout, TimeUnit unit) throws InterruptedException
		{
			Future<V> future = this.service.poll(timeout, unit);

			if (future != null)
			{
				this.count.decrementAndGet();
			}

			return future;
		}
	}
}
