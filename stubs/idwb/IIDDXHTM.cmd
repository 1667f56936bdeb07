/* Stand-in for IIDDXHTM, the IDDoc to XHTML documentation processor, run as rexx IIDDXHTM <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('IIDDXHTM', 'xhm', 'html', args)
