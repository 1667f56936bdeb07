/* Stand-in for MAP2PDF, the DITA map to PDF documentation processor, run as rexx MAP2PDF <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('MAP2PDF', 'pdf', 'pdf', args)
