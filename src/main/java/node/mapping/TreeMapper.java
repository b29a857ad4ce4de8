/*
 * Parses source text into a syntax tree and converts it node by node into the matching model
 * nodes, returning the root as a ModelDocument. The conversion recurses depth first, and nodes of
 * ignored or unknown syntax map to null and are left out of the model.
 */
package node.mapping;

import syntax.BlockSyntax;
import syntax.IgnoredSyntax;
import syntax.InlineSyntax;
import syntax.LineSyntax;
import syntax.ListSyntax;
import syntax.SyntaxNode;
import syntax.TextSyntax;

import model.ModelDocument;
import model.ModelNode;

import modelnodes.BlockNode;
import modelnodes.InlineNode;
import modelnodes.LineNode;
import modelnodes.ListNode;
import modelnodes.TextNode;

import parsing.DocumentParser;

import reading.SyntaxReader;

import logging.Logger;
import logging.LoggerFactory;

import formatting.MessageFormatter;

import java.util.List;

public class TreeMapper implements DocumentParser{

    private static Logger LOG = LoggerFactory.getLogger(TreeMapper.class);

    /**
     * Children are mapped even when their parent maps to null, but the results are then discarded,
     * so an ignored or unknown node drops its whole subtree.
     */
    private ModelNode mapNode(SyntaxNode node){
        ModelNode newNode;
        if(node instanceof BlockSyntax)
            newNode = new BlockNode((BlockSyntax) node);
        else if(node instanceof LineSyntax)
            newNode = new LineNode((LineSyntax) node);
        else if(node instanceof InlineSyntax)
            newNode = new InlineNode((InlineSyntax) node);
        else if(node instanceof TextSyntax)
            newNode= new TextNode((TextSyntax) node);
        else if(node instanceof ListSyntax)
            newNode = new ListNode((ListSyntax)node);
        else if(node instanceof IgnoredSyntax)
            newNode = null;
        else {
            newNode=null;
            // Unknown node types are logged and dropped rather than failing the parse.
            LOG.log(MessageFormatter.format("Could not map node type: {0}", node.getClass()));
        }

        // A leaf returns at once; the cast takes getChildren to yield a List of SyntaxNode.
        if(((List<SyntaxNode>)node.getChildren()).isEmpty())
            return newNode;
        else{
            for(SyntaxNode n:((List<SyntaxNode>)node.getChildren())){
                ModelNode newChildNode=mapNode(n);
                // Null children from ignored or unknown syntax are skipped, so the parent keeps
                // only mapped nodes.
                if(newNode !=null && newChildNode !=null){
                    newNode.addChild(newChildNode);
                }
            }
            return newNode;

        }
    }

    @Override
    public ModelDocument parse(String source) {
        SyntaxNode ast= SyntaxReader.read(source);
        ModelNode newAst=mapNode(ast);
        // Only a ModelDocument root is accepted; a root mapped to null or to any other model node
        // throws IllegalStateException.
        if(!(newAst instanceof ModelDocument))
            throw new IllegalStateException();
        else
            return (ModelDocument) newAst;
    }
}
