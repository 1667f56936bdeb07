/* Stand-in for MAP2XHTML, the DITA map to XHTML documentation processor, run as rexx MAP2XHTML <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('MAP2XHTML', 'xhm', 'html', args)
