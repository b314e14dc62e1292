/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.DirectedGraph (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A directed graph: vertices filed by key, edges filed by edge key. A subclass may replace the two
 * maps (for example by ordered maps) in its constructor; edge lists follow the order of the edge map.
 */
public class DirectedGraph<K, V, EK, E extends DefaultEdge<V, EK>>
{
   protected Map<K, V> _vMap = new HashMap<K, V>();
   protected Map<EK, E> _eMap = new HashMap<EK, E>();

   private final VertexFactory<K, V> _vFactory;
   private final EdgeFactory<EK, V, E> _eFactory;

   public DirectedGraph(VertexFactory<K, V> vFactory, EdgeFactory<EK, V, E> eFactory)
   {
      _vFactory = vFactory;
      _eFactory = eFactory;
   }

   /**
    * Adds a new vertex for the key.
    */
   public V insertVertex(K key)
   {
      V vertex = _vFactory.create(key);
      _vMap.put(key, vertex);
      return vertex;
   }

   /**
    * @return the vertex of the key, or null
    */
   public V getVertex(K key)
   {
      return _vMap.get(key);
   }

   /**
    * Removes the vertex of the key and every edge from or to it.
    */
   public void removeVertex(K key)
   {
      V vertex = _vMap.remove(key);
      if (vertex != null)
      {
         Iterator<E> edges = _eMap.values().iterator();
         while (edges.hasNext())
         {
            E edge = edges.next();
            if (edge.getSource() == vertex || edge.getTarget() == vertex)
               edges.remove();
         }
      }
   }

   /**
    * @return a copy of the vertices, so the graph may be changed while it is iterated
    */
   public Collection<V> getVertices()
   {
      return new ArrayList<V>(_vMap.values());
   }

   public int getNumberOfVertices()
   {
      return _vMap.size();
   }

   /**
    * Adds a new edge from {@code from} to {@code to} under the key.
    */
   public E insertDirectedEdge(V from, V to, EK key)
   {
      E edge = _eFactory.create(from, to, key);
      _eMap.put(key, edge);
      return edge;
   }

   /**
    * @return the edge of the key, or null
    */
   public E getEdge(EK key)
   {
      return _eMap.get(key);
   }

   /**
    * @return the edges whose target is the vertex
    */
   public List<E> getIncomingEdges(V vertex)
   {
      List<E> incoming = new ArrayList<E>();
      for (E edge : _eMap.values())
         if (edge.getTarget() == vertex)
            incoming.add(edge);
      return incoming;
   }

   /**
    * @return the edges whose source is the vertex
    */
   public List<E> getOutgoingEdges(V vertex)
   {
      List<E> outgoing = new ArrayList<E>();
      for (E edge : _eMap.values())
         if (edge.getSource() == vertex)
            outgoing.add(edge);
      return outgoing;
   }
}
