package com.ibm.tools.copyright.runtime;

import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.impl.ICodEngine;
import com.ibm.tools.copyright.product.ProdUtil;

import java.io.File;

/**
 * The batch copyright processor.
 *
 */
public class CodBatchProcessor {


	/** 
	 * The runtime context is used to pass information 
	 * thru the copyright management processing methods.
	 */
	private final CodRuntimeContext context_;
	private CodRuntimeContext.Stats lastStats_;
	
	
	public CodBatchProcessor(CodRuntimeContext context) {
		context_ = context;
	}

	public CodRuntimeContext.Stats runBatch() {
		
		context_.getEngine().log2Status(IConstants.TITLE, ICodEngine.SC_INFO);
		context_.getOptions().log(context_.getEngine());
		context_.start();
		// load product definitions...
		File defsDir = context_.getOptions().getDefsDirectory();
		// Order matters. Product definitions must exist before the extension map, because each
		// definition is formatted with them. The map must exist before file discovery, because a
		// root scan filters by it. loadProductDefs may exit the JVM.
		context_.setProductDefs(ProdUtil.loadProductDefs(defsDir));
		
		// load extension map...
		context_.setExtensionMap(ProdUtil.loadExtensionToDefinitionMap(defsDir, context_.getProductDefs(), context_.getEngine()));
		
		// identify the files to be scanned...
		context_.setFiles(context_.getEngine().getFiles(context_));
		
		// process all files...
		CodFileEngine.process(context_);
		
		// Kept for getLastBatchStats, which returns null until a batch completes.
		lastStats_ = context_.stop();
		context_.getEngine().log2Status(lastStats_.analysis(context_.getOptions()), ICodEngine.SC_INFO);
		return lastStats_;
	}
	
	
	public final CodRuntimeContext.Stats getLastBatchStats() {
		return lastStats_;
	}
	

}
