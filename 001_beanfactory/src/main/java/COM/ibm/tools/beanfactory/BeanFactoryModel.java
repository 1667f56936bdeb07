/*
 * Holds a composition's beans and hookups in two vectors, with the mutators synchronized on the
 * model. Adding or removing beans marks the model changed and posts an event through the inherited
 * notifyOfModelChange; hookup changes do so only when they alter the list, and a hookup equal to a
 * stored one is merged by label instead of stored twice. Default serialization restores both
 * vectors, after which wrapped applets get a stub and are initialised. clearContents and
 * notifyOfModelChanges let a loader retire old contents and announce restored ones.
 */
package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Model;

import java.applet.Applet;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

/**
 * Model for BeanFactory
 */
public class BeanFactoryModel extends Model
{
    /**
     * Non-null after construction, and therefore also after default deserialization of a saved
     * model.
     */
    private Vector beans;
    private Vector hookups;
    private static boolean debug = false;

    /**
     * Create a model with no contents
     */
    public BeanFactoryModel() 
    {
        beans = new Vector();
        hookups = new Vector();
    }

    /**
     * Return the file extension for a BeanFactoryModel (.bf)
     */
    public String getFileExtension()
    {
        return new String("bf");
    }

    public int getNumBeans()
    {
        return (beans.size());
    }

    public int getNumHookups()
    {
        return (hookups.size());
    }

    public Object getBeanAt(int i)
    {
        return beans.elementAt(i);
    }

    public synchronized int addBean(Object b)
    {
        debug("addBean beans(before):"+beans);
        debug("addBean adding:"+b);
        beans.addElement(b);
        debug("addBean beans(after):"+beans);
        setModelChanged(true);
        notifyOfModelChange( new BeanAddedEvent(this, b));
        // The bean is appended, so its index is the last slot; the event fires after the add, so
        // listeners already see it in the list.
        return (beans.size()-1);
    }

    public synchronized void addHookup(HookupWrapper hw)
    {
        if (hw == null)
            return;

        // indexOf matches by HookupWrapper.equals, so an equal wrapper may still carry different
        // labels.
        int index = hookups.indexOf(hw);
        
        if (index >= 0) 
        {
            HookupWrapper hold = (HookupWrapper)hookups.elementAt(index);
            // Only the incoming wrapper's first label counts: if the stored wrapper has label A,
            // adding an equal one labelled A changes nothing and fires no event, while one
            // labelled B adds B to the stored wrapper and fires the event.
            if (hold.containsLabel(hw.firstLabel()))
            {
                // this is the same hookup, so don't bother to add duplicate
                // descriptors
                return;
            }
            else
            {
                // as this is in all outputs of same class, and same object instance
                // add it to the firstLabels description
                hold.addLabel(hw.firstLabel());
            }
        }
        else
        {
            hookups.addElement(hw);        
        }
        setModelChanged(true);
        // The event carries the live hookup vector, not a copy.
        notifyOfModelChange(new HookupAddedEvent(this, hookups));
    }

    public synchronized int addBeans(Vector bv)
    {
        debug("addBean beans(before):"+beans);
        debug("addBean adding:"+bv);
        for(int i=0;i<bv.size();i++)
            beans.addElement(bv.elementAt(i));
        debug("addBean beans(after):"+beans);
        setModelChanged(true);
        notifyOfModelChange( new BeanAddedEvent(this, bv));
        // Returns the index of the last bean; an empty vector still fires an event and returns
        // size-1, which is -1 for an empty model.
        return (beans.size()-1);
    }

    public synchronized void removeBean(Object b)
    {
        debug("removeBean beans(before):"+beans);
        debug("removing:"+b);
        // removeElement drops only the first equal entry; the change flag and event are set even
        // when the bean was absent.
        beans.removeElement(b);
        debug("removeBean beans(after):"+beans);
        setModelChanged(true);
        notifyOfModelChange( new BeanRemovedEvent(this, b));
    }

    public synchronized void removeHookup(HookupWrapper hw)
    {
        if (hw == null)
            return;

        int index = hookups.indexOf(hw);
        
        if (index >= 0) 
        {
            HookupWrapper htest = (HookupWrapper)hookups.elementAt(index);

            // Only the incoming wrapper's first label is removed; if no equal wrapper exists or it
            // lacks that label, nothing changes and no event fires.
            if (htest.containsLabel(hw.firstLabel()))
            {
                htest.removeLabel(hw.firstLabel());
            }
            else
            {
                return;
            }

            // The wrapper leaves the list once its last label is gone.
            if (htest.isEmpty())
            {
                // remove the hookup completely if necessary
                hookups.removeElement(htest);
            }

            setModelChanged(true);
            notifyOfModelChange(new HookupRemovedEvent(this, hookups));
        }
    }

    public synchronized void removeBeans(Vector bv)
    {
        debug("removeBean beans(before):"+beans);
        debug("removing:"+bv);
        for(int i=0;i<bv.size();i++)
            beans.removeElement(bv.elementAt(i));
        debug("removeBean beans(after):"+beans);
        setModelChanged(true);
        notifyOfModelChange( new BeanRemovedEvent(this, bv));
    }

    public synchronized void clearContents() 
    {
        setModelChanged(true);
        // Each clone is taken before its vector is emptied, so the events carry the old contents;
        // beans are announced and cleared before hookups.
        notifyOfModelChange( new BeanRemovedEvent(this, beans.clone()));
        beans.removeAllElements();
        notifyOfModelChange( new HookupRemovedEvent(this, hookups.clone()));
        hookups.removeAllElements();
    }

    public void notifyOfModelChanges() 
    {
        // Fires added events for everything held, which loadAsJar needs after deserialization
        // because readObject posts none.
        notifyOfModelChange(new BeanAddedEvent(this, beans.clone()));
        notifyOfModelChange(new HookupAddedEvent(this, hookups.clone()));
    }

    private void readObject(ObjectInputStream ois) 
        throws IOException, ClassNotFoundException
    {
        // Restores both vectors first; each wrapped Applet is then given a stub before init is
        // called on it.
        ois.defaultReadObject();
        
        debug("beans size is "+beans.size());
        debug("hookups size is "+hookups.size());
        
        //  refresh all applets in beans vector.
        for(int i=0;i<beans.size();i++)
            {
                Object bean = beans.elementAt(i);
                if(java.beans.Beans.isInstanceOf(bean, Wrapper.class))
                    {
                        Object contained = ((Wrapper)bean).getContents();
                        if(java.beans.Beans.isInstanceOf(contained, Applet.class))
                            {
                                BeanFactoryUtil.assignAppletStub(contained);
                                ((Applet)(java.beans.Beans.getInstanceOf(contained, Applet.class))).init();
                            }
                    }
            }
    }

    /**
     * Return the vector of hookup info
     */
    protected Vector getHookups()
    {
        // Returns the live vector; changes made through it bypass the change flag and events.
        return (hookups);
    }

    /**
     * Return the vector of beans
     */
    protected Vector getBeans()
    {
        return (beans);
    }

    public String toString() 
    {
        // Produces, for example,
        // "COM.ibm.tools.beanfactory.BeanFactoryModel[beancount=2,hookupcount=1]".
        StringBuffer b = new StringBuffer();
        b.append(this.getClass().getName());
        b.append("[");
        b.append("beancount=");
        b.append(beans.size());
        b.append(",");
        b.append("hookupcount=");
        b.append(hookups.size());
        b.append("]");
        return b.toString();        
    }

    private static void debug(String msg)
    {
        if(debug)
            System.err.println("BeanFactoryModel:: "+msg);
    }
}
